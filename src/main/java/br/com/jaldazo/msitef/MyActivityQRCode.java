package br.com.jaldazo.msitef;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the QR code given in extra "QRCODE" with a message that CliSiTef can update through
 * myQRCode. Closed from outside (remove command) it returns RESULT_OK; the cancel button returns
 * RESULT_CANCELED, and Back RESULT_CANCELED with "backKeyPressed".
 */
public class MyActivityQRCode extends MyActivityColeta {

    private static final int QRCODE_SIZE = 512;

    /**
     * The screen now up, or null. It is static so update and remove can reach it without a
     * reference. Only that same screen's onDestroy clears it.
     */
    private static MyActivityQRCode instance;

    /**
     * Message of the screen; an update that comes before the screen is up is shown when it opens.
     */
    public static class QRCodeMessage {
        private String message;

        /**
         * The message is kept even with no screen up, so the next onCreate shows it. Touching the
         * label is allowed by Android only on the main thread.
         */
        public void update(String message) {
            this.message = message;
            if (instance != null && instance.lblMensagem != null) {
                instance.lblMensagem.setText(message);
            }
        }
    }

    public static final QRCodeMessage myQRCode = new QRCodeMessage();

    private TextView lblMensagem;

    /**
     * Set by remove when no screen is up. The next onCreate consumes it and resets it.
     */
    private static boolean removido;

    public static MyActivityQRCode getInstance() {
        return instance;
    }

    /** Closes the screen for the remove command; one not up yet closes as soon as it opens. */
    public static void remove() {
        if (instance != null)
            instance.finish();
        else
            removido = true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("backKeyPressed", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("MyActivityQRCode", "onCreate");

        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.qrcode);
        // Set before lblMensagem is found, so update checks both for null. The stored message is
        // read right after.
        instance = this;

        lblMensagem = findViewById(R.id.lblMensagem);
        lblMensagem.setText(myQRCode.message != null ? myQRCode.message : getString(R.string.lblQRCode));

        ImageView imgQRCode = findViewById(R.id.imgQRCode);
        String conteudo = getIntent().getStringExtra("QRCODE");
        try {
            // Empty content makes encode throw IllegalArgumentException. That is caught below, and
            // the screen then opens with the message and no code.
            BitMatrix matriz = new QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE);
            int largura = matriz.getWidth();
            int altura = matriz.getHeight();
            // Pixels are row-major at y * width + x, e.g. with width 512 the pixel (3, 1) is at
            // index 515.
            int[] pixels = new int[largura * altura];
            for (int y = 0; y < altura; y++) {
                for (int x = 0; x < largura; x++) {
                    pixels[y * largura + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            imgQRCode.setImageBitmap(Bitmap.createBitmap(pixels, largura, altura, Bitmap.Config.ARGB_8888));
        } catch (WriterException | IllegalArgumentException e) {
            MyLog.e("MyActivityQRCode", "QR code: " + e.getMessage());
        }

        // Finished by the caller when CliSiTef removes the QR code: that is not a cancel.
        Intent resultado = new Intent();
        resultado.putExtra("input", "");
        setResult(RESULT_OK, resultado);
        if (removido) {
            // Reset so the next screen is not closed too.
            removido = false;
            finish();
        }

        Button btnCancela = findViewById(R.id.btnQRCodeCancelar);
        btnCancela.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // A newer screen may already have replaced instance. Only the current screen clears
        // instance and the message, so an older screen's destroy leaves the new one's state alone.
        if (instance == this) {
            instance = null;
            myQRCode.message = null;
        }
        super.onDestroy();
    }
}
