package com.alnolix.lar.bc;

public final class R {
	private R() {}

	public static final class attr {
		/** Size of the gap between leds. */
		public static final int ledGapSize=2130969277;
		/** Orientation of the led view. */
		public static final int ledOrientation=2130969278;
		/** Size of the leds. */
		public static final int ledSize=2130969279;

		private attr() {}
	}

	public static final class dimen {
		/** Default led gap size. */
		public static final int default_led_gap_size=2131165287;
		/** Default led size. */
		public static final int default_led_size=2131165288;

		private dimen() {}
	}

	public static final class drawable {
		/** Shape for the led */
		public static final int led_shape=2131230890;

		private drawable() {}
	}

	public static final class id {
		/** Blue led. */
		public static final int blueLed=2131296369;
		/** Horizontal orientation. */
		public static final int horizontal=2131296548;
		/** Led wrapper. */
		public static final int ledWrapper=2131296595;
		/** Orange led. */
		public static final int orangeLed=2131296740;
		/** Red led. */
		public static final int redLed=2131296768;
		/** Vertical orientation. */
		public static final int vertical=2131296909;
		/** Yellow led. */
		public static final int yellowLed=2131296928;

		private id() {}
	}

	public static final class layout {
		/** Pairing led layout. */
		public static final int pairing_led=2131492985;

		private layout() {}
	}

	public static final class raw {
		/**  KeyMap resource  */
		public static final int keymap;

		static {
			keymap=2131820544;
		}

		private raw() {}
	}

	public static final class styleable {
		/**
		  <p>This symbol is the offset where the {@link com.alnolix.lar.bc.R.attr#ledGapSize}
		  attribute's value can be found in the {@link #PairingLedView} array.
		*/
		public static final int PairingLedView_ledGapSize=0;
		/**
		  <p>This symbol is the offset where the {@link com.alnolix.lar.bc.R.attr#ledOrientation}
		  attribute's value can be found in the {@link #PairingLedView} array.
		*/
		public static final int PairingLedView_ledOrientation=1;
		/**
		  <p>This symbol is the offset where the {@link com.alnolix.lar.bc.R.attr#ledSize}
		  attribute's value can be found in the {@link #PairingLedView} array.
		*/
		public static final int PairingLedView_ledSize=2;
		/** Attributes that can be used with a PairingLedView.
			@see #PairingLedView_ledGapSize
			@see #PairingLedView_ledOrientation
			@see #PairingLedView_ledSize
		*/
		public static final int[] PairingLedView={
			2130969277,2130969278,2130969279
		};

		private styleable() {}
	}
}
