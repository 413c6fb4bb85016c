/*
 * Applies a price typed into a dialog to the article at the holder's current list position, marks
 * it selected and puts it in the cart. If masterCart already holds an entry with the same artnr
 * and no special requests, that entry's quantity goes up by one. Otherwise the list item itself is
 * appended to cart, tempCart and masterCart. Number or JSON errors show a toast, and the steps
 * after the failure are skipped.
 */
package seldefen.com.vhpordertaker.orders;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class ArticlePriceSaveListener implements DialogInterface.OnClickListener
{
	final ArticleActivity.ArticleAdapter adapter;
	final RecyclerView.ViewHolder holder;
	final EditText txtPrice;
	final JSONObject data;

	ArticlePriceSaveListener(ArticleActivity.ArticleAdapter adapter, RecyclerView.ViewHolder holder, EditText txtPrice, JSONObject data)
	{
		this.adapter = adapter;
		this.holder = holder;
		this.txtPrice = txtPrice;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		try
		{
			// Same object as the list entry, so the price and selection set below also travel into
			// the carts if it is appended.
			JSONObject selectedItem = adapter.dataList.getJSONObject(holder.getAdapterPosition());
			// Throws NumberFormatException on empty or non-numeric text, before anything has been
			// changed.
			double newPrice = Double.valueOf(txtPrice.getText().toString());

			adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("epreis1", newPrice);
			adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("selected", true);

			boolean flag = false;
			for (int x = 0; x < adapter.activity.masterCart.length(); x++)
			{
				JSONObject dt = adapter.activity.masterCart.getJSONObject(x);

				if (data.getInt("artnr") == dt.getInt("artnr"))
				{
					// Only an entry without requests takes the increment; customized entries of
					// the same article are passed over.
					if (dt.optJSONArray("specialRequest") == null || Objects.requireNonNull(dt.optJSONArray("specialRequest")).length() == 0)
					{
						dt.put("qty", dt.getInt("qty") + 1);
						flag = true;
						break;
					}
					else
					{
						adapter.activity.hasCustomize = false;
					}
				}
			}

			if (!flag)
			{
				// A list quantity of 0 is raised to 1 before the item goes into the three carts.
				if (adapter.dataList.getJSONObject(holder.getAdapterPosition()).getInt("qty") == 0)
				{
					adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
				}

				adapter.activity.cart.put(selectedItem);
				adapter.activity.tempCart.put(selectedItem);
				adapter.activity.masterCart.put(selectedItem);
			}

			adapter.activity.updateCountLabel();
			adapter.activity.articleAdapter.notifyDataSetChanged();
		}
		catch (JSONException | NumberFormatException e)
		{
			e.printStackTrace();
			Toast.makeText(adapter.activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
