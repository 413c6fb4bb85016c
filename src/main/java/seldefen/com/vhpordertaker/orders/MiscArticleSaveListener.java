/*
 * Builds a miscellaneous article from the entered name and price and appends it to the article
 * list and to cart, tempCart and masterCart. A missing or non-numeric price, or a JSON error,
 * shows a toast and adds nothing.
 */
package seldefen.com.vhpordertaker.orders;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class MiscArticleSaveListener implements DialogInterface.OnClickListener
{
	private final MiscArticlePasswordListener owner;
	private final EditText txtMiscellaneous2;
	private final EditText txtPriceMisc2;

	MiscArticleSaveListener(MiscArticlePasswordListener owner, EditText txtMiscellaneous2, EditText txtPriceMisc2)
	{
		this.owner = owner;
		this.txtMiscellaneous2 = txtMiscellaneous2;
		this.txtPriceMisc2 = txtPriceMisc2;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		try
		{
			String miscellaneous2 = txtMiscellaneous2.getText().toString();
			double price2 = Double.parseDouble(txtPriceMisc2.getText().toString());

			// Copied through its JSON text so the article the dialog started from stays unchanged.
			JSONObject misc = new JSONObject(owner.data.toString());
			misc.put("bezeich", miscellaneous2);
			misc.put("epreis1", price2);
			misc.put("selected", true);
			// additionalArticle and epreis0 are the flags the custom-menu delete checks to drop
			// this row and reset its epreis1 to 0.
			misc.put("additionalArticle", true);
			misc.put("qty", 1);
			misc.put("epreis0", true);
			// The same object goes into the list and all three carts, so a later change to one
			// shows in all.
			owner.adapter.dataList.put(misc);

			owner.adapter.activity.cart.put(misc);
			owner.adapter.activity.tempCart.put(misc);
			owner.adapter.activity.masterCart.put(misc);

			owner.adapter.activity.updateCountLabel();
			owner.adapter.activity.articleAdapter.notifyDataSetChanged();
		}
		catch (JSONException | NumberFormatException e)
		{
			e.printStackTrace();
			Toast.makeText(owner.adapter.activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
