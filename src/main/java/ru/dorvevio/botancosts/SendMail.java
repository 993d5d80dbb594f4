/*
 * Lets the user send an email with an optional report attachment through the system share chooser.
 * The subject and body are prefilled from the report name passed in the launching intent. The
 * address, subject and text are read from the edit fields when send is pressed. The file at
 * repFileOutBox is attached through FileProvider when it exists, and the screen then closes.
 */
package ru.dorvevio.botancosts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends AppCompatActivity {

	private ComMod comMod = new ComMod();

	private EditText address,subject,emailtext;
	private String repName,repFile,repFileOut,repFileOutBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_mail);

		address = findViewById(R.id.editMail);
		subject = findViewById(R.id.editMailSub);
		emailtext = findViewById(R.id.editMailText);

		Button btsend = findViewById(R.id.butRun);
		btsend.setOnClickListener(listSend);

		Intent intent = getIntent();
		repName = intent.getStringExtra("repName");
		repFile = intent.getStringExtra("repFile");
		// repFileOut is only a copy of repFile and is used for logging; only repFileOutBox is
		// attached.
		repFileOut = repFile;
		repFileOutBox = intent.getStringExtra("repFileOutBox");
		Log.i("REP M","repName "+repName);
		Log.i("REP M","repFile "+repFile);
		Log.i("REP M","repFileOut "+repFileOut);
		Log.i("REP M","repFileOutBox "+repFileOutBox);

		subject.setText(getString(R.string.stLabRep29)+" : "+repName);
		emailtext.setText(getString(R.string.stLabRep29)+" : "+repName);
	}

	private View.OnClickListener listSend = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent emailIntent = new Intent(android.content.
					Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// Lets the chosen mail app read the content URI of the attachment.
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] {address.getText().toString()});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					subject.getText().toString());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					emailtext.getText().toString());
			// With no path, the mail goes out without an attachment; with a missing file, a toast
			// warns and the mail still goes out without one.
			if (repFileOutBox != null) {
				File fileBox = new File(repFileOutBox);
				if (fileBox.exists()) {
					// The authority string must match a FileProvider declared by the app,
					// otherwise getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(SendMail.this,
							"ru.dorvevio.botancosts",
							fileBox);
					Log.i("EMail ",uri.toString());
					emailIntent.putExtra(android.content.
							Intent.EXTRA_STREAM, uri);
				} else {
					Toast.makeText(SendMail.this,getString(R.string.stMes23),
							Toast.LENGTH_LONG).show();
				}
			}
			startActivity(Intent.createChooser(emailIntent,getString(R.string.stLabRep30)));
			// The screen closes right after starting the chooser, whether or not the user actually
			// sends the mail.
			SendMail.this.finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
}
