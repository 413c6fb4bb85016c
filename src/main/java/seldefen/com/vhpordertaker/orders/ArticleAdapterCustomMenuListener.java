/*
 * Drives the rows of the custom-menu dialog for one article, where each row is an entry of the
 * activity's dataCustomMenu showing its quantity and its special requests joined by commas. The
 * minus, plus and delete buttons find the matching masterCart entries by comparing JSON text with
 * the row, change or remove them, and then refresh the dialog adapter and the article list.
 * Deleting the only variant resets the article row, removes its cart entry and dismisses the
 * dialog. Deleting one of several variants instead rebuilds dataCustomMenu from masterCart.
 * Removals take the same index from cart, tempCart and masterCart, so those three arrays must stay
 * in step.
 */
package seldefen.com.vhpordertaker.orders;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.AdapterRecyclerViewCustomMenu;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

class ArticleAdapterCustomMenuListener implements AdapterRecyclerViewCustomMenu.OnRecyclerViewListener
{
	final ArticleActivity.ArticleAdapter adapter;
	/**
	 * Article the dialog was opened for; its artnr selects which cart entries the delete path
	 * counts, removes and reloads.
	 */
	final JSONObject data;
	/**
	 * Row in the article list whose adapter position is reset or removed, and whose controls are
	 * switched, when a variant is deleted.
	 */
	final RecyclerView.ViewHolder holder;
	/**
	 * Dismissed only when the last remaining variant is deleted.
	 */
	final Dialog dialog;

	ArticleAdapterCustomMenuListener(ArticleActivity.ArticleAdapter adapter, JSONObject data, RecyclerView.ViewHolder holder, Dialog dialog)
	{
		this.adapter = adapter;
		this.data = data;
		this.holder = holder;
		this.dialog = dialog;
	}

	@Override
	public int OnRecyclerViewItemCount(RecyclerView recyclerView)
	{
		// Follows dataCustomMenu, which the delete path replaces, so notifyDataSetChanged
		// afterwards picks up the new length.
		return adapter.activity.dataCustomMenu.length();
	}

	@Override
	public void OnRecyclerViewItemBind(RecyclerView recyclerView, AdapterRecyclerViewCustomMenu.Holder holder, int position)
	{
		try
		{
			JSONObject dt = adapter.activity.dataCustomMenu.getJSONObject(position);

			StringBuilder sb = new StringBuilder();
			// Inner try, so a bad request entry leaves a partial remark but the quantity is still
			// shown.
			try
			{

				// optJSONArray gives null when the key is missing or not an array, so such rows
				// show an empty remark.
				JSONArray arr = dt.optJSONArray("specialRequest");

				if (arr != null)
				{
					for (int x = 0; x < Objects.requireNonNull(arr).length(); x++)
					{
						// The separator is left off after the last name, e.g. two requests A and B
						// give "A, B".
						if (x + 1 == arr.length())
							sb.append(arr.getJSONObject(x).getString("bezeich"));
						else
							sb.append(arr.getJSONObject(x).getString("bezeich")).append(", ");
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			holder.textViewRemark.setText(sb.toString());
			holder.textViewQty.setText(dt.getString("qty"));

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void OnRecyclerViewItemContentClick(int id, int position)
	{
		switch (id)
		{
			case R.id.button_custom_menu_min:
				try
				{
					JSONObject custom_menu = adapter.activity.dataCustomMenu.getJSONObject(position);

					// Minus acts only above 1, so it never lowers a quantity below 1; removing a
					// variant goes through delete instead.
					if (custom_menu.getInt("qty") > 1)
					{
						for (int i = 0; i < adapter.activity.masterCart.length(); i++)
						{
							JSONObject dataCart = adapter.activity.masterCart.getJSONObject(i);
							// A cart entry matches only when its whole JSON text equals the row's,
							// so entries differing in any field are left alone.
							if (custom_menu.toString().compareTo(dataCart.toString()) == 0)
							{
								dataCart.put("qty", dataCart.getInt("qty") - 1);
								break;
							}
						}

						adapter.activity.adapterRecyclerViewCustomMenu.notifyDataSetChanged();
					}
					// The article list is refreshed even when the quantity was 1 and nothing
					// changed.
					adapter.activity.articleAdapter.notifyDataSetChanged();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.button_custom_menu_plus:
				try
				{
					JSONObject custom_menu = adapter.activity.dataCustomMenu.getJSONObject(position);

					// There is no break, so every cart entry with identical text is raised, e.g.
					// two equal entries with qty 2 both become 3.
					for (int i = 0; i < adapter.activity.masterCart.length(); i++)
					{
						JSONObject dataCart = adapter.activity.masterCart.getJSONObject(i);
						if (custom_menu.toString().compareTo(dataCart.toString()) == 0)
						{
							dataCart.put("qty", dataCart.getInt("qty") + 1);
						}
					}
					adapter.activity.articleAdapter.notifyDataSetChanged();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// Outside the try, so the dialog refreshes even after a JSON error.
				adapter.activity.adapterRecyclerViewCustomMenu.notifyDataSetChanged();
				break;
			case R.id.imageViewDelete:
				try
				{
					JSONObject custom_menu = adapter.activity.dataCustomMenu.getJSONObject(position);

					if (custom_menu.getInt("qty") != 0)
					{
						// Only one variant is left, so deleting it takes the whole article out of
						// the order.
						if (adapter.activity.dataCustomMenu.length() == 1)
						{
							boolean bezaendern = data.getBoolean("bezaendern");
							adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("selected", false);
							adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("qty", 1);
							// In org.json, putting null removes the key.
							adapter.dataList.getJSONObject(holder.getAdapterPosition()).put("specialRequest", null);

							// Rows added as miscellaneous articles carry additionalArticle, and
							// are dropped from the list when bezaendern is set.
							if (bezaendern)
							{
								if (data.getBoolean("additionalArticle"))
								{
									adapter.dataList.remove(holder.getAdapterPosition());
								}
							}

							// Articles flagged epreis0, as miscellaneous articles are, get epreis1
							// set back to 0.
							if (data.has("epreis0"))
							{
								if (data.getBoolean("epreis0"))
								{
									data.put("epreis1", 0);
								}
							}

							/*REMOVE CART*/
							int artnr = data.getInt("artnr");
							// Removes only the first cart entry with this artnr, at one index in
							// all three arrays.
							for (int i = 0; i < adapter.activity.masterCart.length(); i++)
							{
								JSONObject dtCart = adapter.activity.masterCart.getJSONObject(i);
								if (artnr == dtCart.getInt("artnr"))
								{
									adapter.activity.cart.remove(i);
									adapter.activity.tempCart.remove(i);
									adapter.activity.masterCart.remove(i);
									break;
								}
							}

							adapter.activity.articleAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
						else
						{
							// Several variants remain, so only the entry whose JSON text matches
							// this row is removed.
							for (int i = 0; i < adapter.activity.masterCart.length(); i++)
							{
								JSONObject dataCart = adapter.activity.masterCart.getJSONObject(i);
								if (custom_menu.toString().compareTo(dataCart.toString()) == 0)
								{
									adapter.activity.cart.remove(i);
									adapter.activity.tempCart.remove(i);
									adapter.activity.masterCart.remove(i);
									break;
								}
							}

							for (int i = 0; i < adapter.activity.masterCart.length(); i++)
							{
								JSONObject dtCart = adapter.activity.masterCart.getJSONObject(i);
								if (data.getInt("artnr") == dtCart.getInt("artnr"))
								{
									// Adds one per remaining cart entry of this article; the
									// counter is added to, not reset, here.
									adapter.activity.counterCustomItemInRow += 1;
								}
							}

							// Ends true as soon as a remaining entry of this artnr has a non-empty
							// request list, otherwise false; with no matching entry it keeps its
							// earlier value.
							for (int i = 0; i < adapter.activity.masterCart.length(); i++)
							{
								JSONObject dtCart = adapter.activity.masterCart.getJSONObject(i);
								if (data.getInt("artnr") == dtCart.getInt("artnr"))
								{
									if (dtCart.optJSONArray("specialRequest") != null &&
											Objects.requireNonNull(dtCart.optJSONArray("specialRequest")).length() != 0)
									{
										adapter.activity.hasCustomize = true;
										break;
									}
									else
									{
										adapter.activity.hasCustomize = false;
									}
								}
							}

							// Without customization the row returns to plain quantity mode with
							// plus and minus enabled; with it, the info area shows and both
							// buttons are disabled.
							if (!adapter.activity.hasCustomize)
							{
								((ArticleActivity.SelectedArticleViewHolder) holder).linearLayoutContainerQty.setVisibility(View.VISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).linearLayoutContainerInfoItem.setVisibility(View.INVISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).imageViewSpecialRequest.setVisibility(View.VISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).btnPlus.setEnabled(true);
								((ArticleActivity.SelectedArticleViewHolder) holder).btnMin.setEnabled(true);
							}
							else
							{
								((ArticleActivity.SelectedArticleViewHolder) holder).linearLayoutContainerQty.setVisibility(View.VISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).linearLayoutContainerInfoItem.setVisibility(View.VISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).imageViewSpecialRequest.setVisibility(View.INVISIBLE);
								((ArticleActivity.SelectedArticleViewHolder) holder).btnPlus.setEnabled(false);
								((ArticleActivity.SelectedArticleViewHolder) holder).btnMin.setEnabled(false);
							}

							if (!adapter.activity.hasCustomize)
							{
								for (int i = 0; i < adapter.activity.masterCart.length(); i++)
								{
									JSONObject dtMaster = adapter.activity.masterCart.getJSONObject(i);

									int artnrMaster = dtMaster.getInt("artnr");

									for (int j = 0; j < adapter.activity.tHArtikelDisplay.length(); j++)
									{
										JSONObject dtArtCtr = adapter.activity.tHArtikelDisplay.getJSONObject(j);

										if (artnrMaster == dtArtCtr.getInt("artnr"))
										{
											// Replaces the first display entry with the same artnr
											// by the cart entry, so the display carries the cart's
											// quantity.
											adapter.activity.tHArtikelDisplay.put(j, adapter.activity.masterCart.getJSONObject(i));
											break;
										}
									}
								}
							}

							// Rebuilt from masterCart so the dialog rows are the cart's own
							// objects, keeping the text match and quantity edits in step.
							adapter.activity.dataCustomMenu = new JSONArray();

							for (int i = 0; i < adapter.activity.masterCart.length(); i++)
							{
								JSONObject dt = adapter.activity.masterCart.getJSONObject(i);

								if (dt.getInt("artnr") == data.getInt("artnr"))
								{
									adapter.activity.dataCustomMenu.put(adapter.activity.masterCart.getJSONObject(i));
								}
							}
						}

						adapter.activity.adapterRecyclerViewCustomMenu.notifyDataSetChanged();
						adapter.activity.articleAdapter.notifyDataSetChanged();
						adapter.activity.updateCountLabel();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.imageViewSpecialRequest:
				try
				{
					// Sent below as flagSingleMenu, telling the instruction screen that one
					// variant from this menu is being edited.
					adapter.activity.flagSingleItemCustomInstruction = false;

					JSONObject dataSelectedCustomMenu = adapter.activity.dataCustomMenu.getJSONObject(position);
					// Copied through its JSON text, so edits to dataSelected do not reach the row
					// or the cart.
					adapter.activity.dataSelected = new JSONObject(dataSelectedCustomMenu.toString());

					Intent i = new Intent(adapter.activity, OrderInstructionActivity.class);
					// If the key holds something that is not an array, getJSONArray throws, a
					// toast shows, and the screen still opens without a hadRequest extra.
					if (dataSelectedCustomMenu.has("specialRequest"))
					{
						try
						{
							JSONArray selectedReqList = dataSelectedCustomMenu.getJSONArray("specialRequest");
							i.putExtra("hadRequest", true);
							i.putExtra("selectedReqList", selectedReqList.toString());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							Toast.makeText(adapter.activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						i.putExtra("hadRequest", false);
					}

					i.putExtra("reqList", adapter.activity.reqList.toString());
					i.putExtra("flagSingleMenu", adapter.activity.flagSingleItemCustomInstruction);
					i.putExtra("qty", dataSelectedCustomMenu.getInt("qty"));

					// The result returns to the activity under this request code.
					adapter.activity.startActivityForResult(i, ProgramProperties.ARTICLE_ACTIVITY_TO_ORDER_INSTRUCTION_REQUEST_CODE);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position)
	{

	}
}
