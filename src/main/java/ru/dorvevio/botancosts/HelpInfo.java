/*
 * Shows one help page chosen by the codeHelp Intent extra. onCreate maps the code to a raw
 * resource and reads all of it as bytes. It then turns the text into styled text with
 * Html.fromHtml and puts it in the TextView, and the close button finishes the screen.
 */
package ru.dorvevio.botancosts;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo extends AppCompatActivity {

    private Button butClose;  // кнопка закрыть
    private Integer codeHelp = 0; // Код справки

    private ComMod comMod = new ComMod();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_info);

        Intent intent = getIntent();
        codeHelp =  intent.getIntExtra("codeHelp", 0);

        TextView textHelp = findViewById(R.id.textHelp);

        String textString = "";

        try {
            Resources res = this.getResources();
            InputStream in_s = null;
            // Codes 1 to 6 and 101 to 103 have their own pages. Any other code, including the
            // default 0 when no extra is passed, shows the not resource.
            switch (codeHelp) {
                case 1:
                    in_s = res.openRawResource(R.raw.oper01);
                    break;
                case 2:
                    in_s = res.openRawResource(R.raw.oper02);
                    break;
                case 3:
                    in_s = res.openRawResource(R.raw.oper03);
                    break;
                case 4:
                    in_s = res.openRawResource(R.raw.oper04);
                    break;
                case 5:
                    in_s = res.openRawResource(R.raw.oper05);
                    break;
                case 6:
                    in_s = res.openRawResource(R.raw.oper06);
                    break;
                case 101:
                    in_s = res.openRawResource(R.raw.rep101);
                    break;
                case 102:
                    in_s = res.openRawResource(R.raw.rep102);
                    break;
                case 103:
                    in_s = res.openRawResource(R.raw.rep103);
                    break;
                default:
                    in_s = res.openRawResource(R.raw.not);
                    break;
            }

            textString = convertStreamToString(in_s);
            in_s.close();
        } catch (IOException e) {
            // A read error shows an empty page instead of ending the screen.
            textString = "";
        }

        textHelp.setText(Html.fromHtml(textString));

        butClose = findViewById(R.id.butClose);
        butClose.setOnClickListener(listClose);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    // Обработка кнопки закрыть
    private View.OnClickListener listClose = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reads one byte at a time until read returns -1. ByteArrayOutputStream.toString then decodes
     * the bytes with the platform default charset.
     */
    private String convertStreamToString(InputStream is) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1){
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

}
