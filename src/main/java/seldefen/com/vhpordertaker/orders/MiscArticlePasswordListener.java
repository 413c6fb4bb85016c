/*
 * Checks the password typed before adding a miscellaneous article and, when it matches, opens a
 * second dialog asking for the article's name and price. The typed text is hashed with
 * ArticleActivity.sha1 and compared with the activity's miscPassword in upper case; on a mismatch
 * nothing happens. The Save button hands both fields to MiscArticleSaveListener, which reaches
 * adapter and data through this object.
 */
package seldefen.com.vhpordertaker.orders;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import seldefen.com.vhpordertaker.R;

class MiscArticlePasswordListener implements DialogInterface.OnClickListener
{
	final ArticleActivity.ArticleAdapter adapter;
	final EditText txtPasswordMisc2;
	final JSONObject data;

	MiscArticlePasswordListener(ArticleActivity.ArticleAdapter adapter, EditText txtPasswordMisc2, JSONObject data)
	{
		this.adapter = adapter;
		this.txtPasswordMisc2 = txtPasswordMisc2;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		/*Convert to SHA1*/
		String pw = "";
		// The typed text is hashed only when miscPassword is set.
		if (!adapter.activity.miscPassword.equals(""))
		{
			pw = ArticleActivity.sha1(txtPasswordMisc2.getText().toString());
		}

		// equals is case-sensitive, so the hash text must match the upper-cased stored value
		// exactly.
		if (pw.equals(adapter.activity.miscPassword.toUpperCase()))
		{
			AlertDialog.Builder miscellaneous = new AlertDialog.Builder(adapter.activity);
			miscellaneous.setTitle("Miscellaneous Article");
			miscellaneous.setMessage("Please insert article name.");

			final EditText txtMiscellaneous2 = new EditText(adapter.activity);
			txtMiscellaneous2.setInputType(InputType.TYPE_CLASS_TEXT);
			txtMiscellaneous2.setHint("Article name...");
			txtMiscellaneous2.setSingleLine(true);

			final EditText txtPriceMisc2 = new EditText(adapter.activity);
			// Only changes the keyboard; the price text is still parsed, and may still fail, in
			// the save listener.
			txtPriceMisc2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			txtPriceMisc2.setHint("25.000");
			txtPriceMisc2.setSingleLine(true);

			LinearLayout layout2 = new LinearLayout(adapter.activity);
			layout2.setOrientation(LinearLayout.VERTICAL);

			// One LayoutParams serves both fields, giving them the same side margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = adapter.activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
			lp.rightMargin = adapter.activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
			txtMiscellaneous2.setLayoutParams(lp);
			layout2.addView(txtMiscellaneous2);

			txtPriceMisc2.setLayoutParams(lp);
			layout2.addView(txtPriceMisc2);

			miscellaneous.setView(layout2);

			miscellaneous.setNegativeButton(
					"Cancel",
					new MiscArticleCanceledListener(this));

			miscellaneous.setPositiveButton(
					"Save",
					new MiscArticleSaveListener(this, txtMiscellaneous2, txtPriceMisc2));

			miscellaneous.show();
		}
	}
}
