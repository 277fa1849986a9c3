/*
 * Shows a transaction receipt passed in through intent extras and, on confirmation, either prints
 * it or opens ActivitySendReceipt so the user can choose SMS or e-mail. onCreate reads the extras
 * into fields, but only wires the print/send listener when the view body is non-empty; otherwise
 * the button just closes the screen. The user's choice comes back in onActivityResult, which calls
 * sendReceiptBySms or sendReceiptByEmail with the send body and then finishes. SMS sending keeps
 * pieceReceipt, phoneNumberClient and anyErrOccursInSendSMS as shared state across
 * divideAndSendReceiptForSendSMS, concateAndSendReceiptForSMS and sendPieceReceiptForSMS, so those
 * three run as one sequence.
 */
package br.com.jaldazo.msitef;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaldazo.msitef.plat.PosPrinter;

/**
 * Essa activity exibe o comprovante da transação e implementa as
 * opções de impressão, e/ou envio de e-mail e/ou SMS.
 */
public class ActivityReceipt extends MyActivity {

	/**
	 * Extra keys read in onCreate: a caller puts the printable body, the body used for SMS and
	 * e-mail, the two titles and the prefilled e-mail and phone under them.
	 */
	static String DATA_VIEW_BODY_RECEIPT  = "BODY_VIEW_RECEIPT";
	static String DATA_SEND_BODY_RECEIPT  = "BODY_SEND_RECEIPT";
	static String DATA_TITLE_RECEIPT 	  = "TITLE_RECEIPT";
	static String DATA_SEND_TITLE_RECEIPT = "SEND_TITLE_RECEIPT";
	static String DATA_EMAIL_RECEIPT 	  = "EMAIL_RECEIPT";
	static String DATA_SMS_RECEIPT        = "SMS_RECEIPT";
	/**
	 * Maximum characters per SMS piece, counting each line's trailing newline; it is compared with
	 * String.length(), so it counts chars, not encoded bytes.
	 */
	private int LENGTH_BYTES_TO_SEND_SMS = 152;
	private String  viewBodyReceipt;
	private String  sendBodyReceipt;
	private String  viewTitleReceipt;
	private String  sendTitleReceipt;
	/**
	 * Holds the outcome of the most recent sendPieceReceiptForSMS call and is read once after the
	 * loop to pick the success or failure toast.
	 */
	private Boolean anyErrOccursInSendSMS;
	private String smsReceipt;
	private String emailReceipt;
	/**
	 * Text buffered for the next SMS; it is reset at the start of each send and after every piece
	 * that is flushed.
	 */
	private String pieceReceipt;
	private String phoneNumberClient;
	/**
	 * Set on the first tap so further taps cannot print twice or open a second send screen; it is
	 * never cleared, because both the print path and the send path end by finishing the activity.
	 */
	private boolean wasClicked = false;

	private PosPrinter printer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comprovante);
		MyLog.d("ActivityReceipt","onCreate");

		final TextView  lblViewBodyComprovante		= findViewById(R.id.lblComprovante);
		final TextView  lblViewTitleComprovante		= findViewById(R.id.lblTitle);
		final Button    btnConfirma					= findViewById(R.id.btnConfirma);

        // Built with the application context rather than the activity, which matters because the
        // delayed print below runs after this activity has finished.
        printer = new PosPrinter(getApplicationContext());
		
        /**
         * Define as ações do botão de confirmação quando não há comprovante
         */
		View.OnClickListener finalizaTransacao = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};/*finalizaTransacao*/
		
		/**
		 * Define as ações do botão de confirmação: imprime ou envia o comprovante
		 */
		android.view.View.OnClickListener imprimeComprovante = new android.view.View.OnClickListener() {
			public void onClick(View v) {

				if(!wasClicked) {

					wasClicked = true;

					if (printer.isAvailable()){

						Toast.makeText(getApplicationContext(), getResources().getString(R.string.strPrintingReceipt),
								Toast.LENGTH_LONG).show();

                        // The print is posted 500 ms later on this thread's looper and still runs
                        // after finish() below, so the toast appears first; it prints the
                        // on-screen body, not the send body.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
								printer.print(viewBodyReceipt);
							}
                        }, 500);

						// The activity reports RESULT_OK and closes right away, without waiting
						// for the print.
						Intent it = new Intent();
						setResult(RESULT_OK, it);
						finish();

					}
					else {

						// With no printer, the prefilled e-mail and phone (possibly empty strings)
						// go to the choice screen, whose answer arrives in onActivityResult under
						// SEND_RECEIPT_ACTION.
						Intent intent = new Intent(getApplicationContext(), ActivitySendReceipt.class);
						intent.putExtra(ActivitySendReceipt.DATA_EMAIL_ADDRESS, emailReceipt);
						intent.putExtra(ActivitySendReceipt.DATA_NUMBER_PHONE_SMS, smsReceipt);
						startActivityForResult(intent, ActivitySendReceipt.SEND_RECEIPT_ACTION);

					}

				}
			}
		};

		// Defaults shown when no receipt arrives; the close-only listener stays in place unless
		// the body check below passes.
		lblViewBodyComprovante.setText(R.string.lblEmptyReceipt);
		lblViewTitleComprovante.setText(R.string.lblDefaultTitleReceipt);
		btnConfirma.setOnClickListener(finalizaTransacao);
		
		Intent intent = getIntent();
		
		if(intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();

			viewBodyReceipt = bundle.getString(DATA_VIEW_BODY_RECEIPT);
			MyLog.d("ActivityReceipt", viewBodyReceipt);
		    
		    // A missing or empty view body keeps the defaults and the close-only button, and the
		    // remaining extras are not read.
		    if(viewBodyReceipt == null || viewBodyReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "viewBody");
		    	return ;
		    }

		    sendBodyReceipt = bundle.getString(DATA_SEND_BODY_RECEIPT);
		    if(sendBodyReceipt == null || sendBodyReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "sendBody empty");
		    	sendBodyReceipt = "";
		    }

		    smsReceipt = bundle.getString(DATA_SMS_RECEIPT);
		    if(smsReceipt == null || smsReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "smsBody");
		    	smsReceipt = "";
		    }

		    emailReceipt = bundle.getString(DATA_EMAIL_RECEIPT);
		    if(emailReceipt == null || emailReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "emailBody");
		    	emailReceipt = "";
		    }
		  		    
		    viewTitleReceipt = bundle.getString(DATA_TITLE_RECEIPT);
		    if(viewTitleReceipt == null || viewTitleReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "dataTitleBody");
		    	// Missing titles fall back to string resources, so both the screen title and the
		    	// e-mail subject have text.
		    	viewTitleReceipt = getApplicationContext().getString(R.string.lblDefaultTitleReceipt);
		    }
		    
		    sendTitleReceipt = bundle.getString(DATA_SEND_TITLE_RECEIPT);
		    if(sendTitleReceipt == null || sendTitleReceipt.length() == 0) {
		    	MyLog.d("ActivityReceipt", "sendBody");
		    	sendTitleReceipt = getApplicationContext().getString(R.string.lblDefaultTitleReceiptForSend);
		    }
		    
		    lblViewBodyComprovante.setText(viewBodyReceipt);
		    lblViewTitleComprovante.setText(viewTitleReceipt);
		    // Only at this point does the button print or offer sending.
		    btnConfirma.setOnClickListener(imprimeComprovante);
		    
		}/*if principal*/
		else {
			MyLog.d("ActivityReceipt", "extras");
		}
	}/*onCreate*/

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result from the send screen, OK or cancelled, ends this activity with RESULT_OK;
		// other request codes, such as the e-mail chooser's 0, only log.
		if (requestCode == ActivitySendReceipt.SEND_RECEIPT_ACTION) {
			if (resultCode == RESULT_OK ) {
				String type, address;
				MyLog.d("ActivityReceipt", "onActivityResult");
				// ActivitySendReceipt puts both extras on every RESULT_OK, returning "SMS" or
				// "E-MAIL"; anything other than "SMS" is handled as e-mail.
				type = data.getStringExtra(ActivitySendReceipt.DATA_USER_OPTION_SELECTED);
				address = data.getStringExtra(ActivitySendReceipt.DATA_USER_INFO_DATA);
				if (type.equals("SMS")) {
					sendReceiptBySms(address, sendBodyReceipt);
				} else {
					sendReceiptByEmail(address, sendBodyReceipt);
				}
			}
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		
		MyLog.d("ActivityReceipt", "onResult");
	}


	private void sendPieceReceiptForSMS() {
		try  {
		    SmsManager sms = SmsManager.getDefault();
		    // Sends pieceReceipt as one plain text message with no sent or delivery intents; any
		    // exception only sets the error flag.
		    sms.sendTextMessage(phoneNumberClient, null, pieceReceipt, null, null);      
		    anyErrOccursInSendSMS = false;
		} catch (Exception e) {
		    anyErrOccursInSendSMS = true;
			e.printStackTrace();
		}		
	}		

	private void concateAndSendReceiptForSMS(String pieceReceiptSplit) 
	{
		int pieceLength = 0;
		String concatenatedSplits = "";
		// If adding the new text would pass 152, the buffered text is sent first and the new text
		// starts a fresh buffer. Example: a 100-char buffer plus a 60-char line gives 160, so the
		// 100 chars go out and the buffer becomes those 60.
		pieceLength = pieceReceipt.length() + pieceReceiptSplit.length();
		if (pieceLength > LENGTH_BYTES_TO_SEND_SMS) {
										
			sendPieceReceiptForSMS();
			pieceReceipt = "";		
			concatenatedSplits = pieceReceiptSplit;			
		}
		else {
			concatenatedSplits = pieceReceiptSplit;				
		}					
		
		pieceReceipt = pieceReceipt.concat(concatenatedSplits);
	}		
	
   /** 
    * inicia a secao de envio distribuido por SMS
    */		
	private void divideAndSendReceiptForSendSMS(String phoneNumber, String receiptSMS) 
	{					
		// An empty body sends nothing and shows no toast.
		if (receiptSMS.length() <= 0) {
			return;
		}
		
		// Room kept for the newline appended to each line, so a line of up to 151 chars plus its
		// newline fits one 152-char piece.
		int endLine = 1;
		String aux = "";
        // Splitting on newline drops the original newlines; they are added back to each line and
        // piece below.
        String[] linesSplit   = receiptSMS.split("\n");
        String[] piecesSplit  = null;
        pieceReceipt = "";   
        phoneNumberClient = phoneNumber;
        anyErrOccursInSendSMS = false;
        
        for (String line : linesSplit) 
        {
        	if (line.length() <= (LENGTH_BYTES_TO_SEND_SMS - endLine)) 
        	{
            	line = line + "\n";
        		concateAndSendReceiptForSMS(line );
        	}
        	else {     
        		/** quebra a linha que excede o tamanho do SMS */
        		aux = String.format("(?<=\\G.{%d})", LENGTH_BYTES_TO_SEND_SMS - endLine);
            	// Longer lines are split into pieces that fit the limit with their newline, and
            	// each piece gets its own newline.
            	piecesSplit = line.split(aux);
            	
            	// At 151 chars per piece, a 400-char line yields pieces of 151, 151 and 98, each
            	// gaining a newline and being buffered like a normal line.
            	for (String pieceSplit : piecesSplit)
            	{
                	pieceSplit = pieceSplit + "\n";            		
            		concateAndSendReceiptForSMS(pieceSplit);
            	}        		
        	}
        }
        
        // Flushes whatever text is still buffered after the last line.
        if (pieceReceipt.length() > 0 ) {         	
        	sendPieceReceiptForSMS();
        }
	
        // Each piece overwrites the flag, so the toast reflects the result of the last piece sent.
        if (anyErrOccursInSendSMS == false) {
        	Toast.makeText(getApplicationContext(), R.string.tstSmsOk,     Toast.LENGTH_LONG).show();
        }
        else {
        	Toast.makeText(getApplicationContext(), R.string.tstSmsFail, Toast.LENGTH_LONG).show();        	
        }
	}
					
	/**
	 * Envia o comprovante por SMS para o numero informado.
	 */

	private void sendReceiptBySms (String clientPhoneNumberSMS, String clientBodySMS) {
        divideAndSendReceiptForSendSMS(clientPhoneNumberSMS, clientBodySMS);
	}
	
	/**
	 * Define os atributos que serao utilizados no comprovante por e-mail
	 */
	private void sendReceiptByEmail (String clientEmailAddress, String clientBodyEmail) {


		String bodyCopy = clientBodyEmail;
		try {
			
			int i, l;
			Bitmap Bmp;
			Canvas c;
		    Paint p;
		    

			MyLog.d("ActivityReceipt", "sendReceiptByEmail");
			// The subject is the send title and the text is a fixed resource string; the receipt
			// itself travels as an image attachment.
			Intent receipt = new Intent(android.content.Intent.ACTION_SEND);
			
			receipt.setType("message/rfc822");
			receipt.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[]{clientEmailAddress});
			receipt.putExtra(android.content.Intent.EXTRA_SUBJECT, sendTitleReceipt);
			receipt.putExtra(android.content.Intent.EXTRA_TEXT,    getResources().getString(R.string.strEmailReceipt));
		
			
			// Receipt lines are drawn onto a 460-pixel-wide canvas with a pale yellow background,
			// in 20-pixel black monospace text.
			Bmp = Bitmap.createBitmap(460, 10000, Bitmap.Config.ARGB_8888);
			Bmp.eraseColor(Color.rgb(255, 255, 0xDD));
			c = new Canvas(Bmp);
			p = new Paint();
			
			p.setColor(Color.BLACK);
			p.setTextSize(20f);
			p.setTypeface(Typeface.MONOSPACE);
			
			i = 0;
			// l is the baseline y of the next line, starting at 100 and stepping by 22 pixels.
			l = 100;
			// A last line without its newline is drawn too.
			if (!bodyCopy.isEmpty() && !bodyCopy.endsWith("\n"))
				bodyCopy += "\n";
			
			while (true) {
				// Each pass draws the text before the next newline and then drops it; with three
				// lines the baselines are 100, 122 and 144, and l ends at 166.
				i = bodyCopy.indexOf('\n');
				if (i < 0) {
					break;
				}
					
				c.drawText(bodyCopy.substring(0, i), 0, l, p);
				bodyCopy = bodyCopy.substring(i+1);
	
				l += 22;
			}
			
			// The bitmap is cut down to l so the image ends just below the last line, at 166 in
			// the three-line example.
			Bmp.setHeight(l);
		    // Stores the bitmap in the device's image store under the title "recibo" and attaches
		    // the returned content URI as the stream.
		    String photoPath = MediaStore.Images.Media.insertImage( getContentResolver(),
		    														Bmp,
		    														"recibo", 
		    														null);
			receipt.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoPath));
			
			// This replaces the message/rfc822 type set earlier, so the chooser lists apps that
			// accept a PNG image.
			receipt.setType("image/png") ;
			// Started with request code 0, which onActivityResult only logs.
			startActivityForResult(Intent.createChooser(receipt, getApplicationContext().getString(R.string.strSelectDeliveryMethod)), 0);
			
		} catch (Exception e) {
			// Any failure while drawing, storing or launching shows an error toast and logs the
			// message, and nothing is sent.
			String strMessage = getApplicationContext().getString(R.string.strErrorSendEmail);
			Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
			MyLog.e("MyActivityComprovante", "enviaComprovantesEmail: " + e.getMessage());
		}
	}
}/*ActivityReceipt*/
