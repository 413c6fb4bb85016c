/*
 * Dialog button handler that only logs that authentication was canceled; the adapter it holds is
 * never used.
 */
package seldefen.com.vhpordertaker.orders;

import android.content.DialogInterface;
import android.util.Log;

class ArticleAuthCanceledListener implements DialogInterface.OnClickListener
{
	final ArticleActivity.ArticleAdapter adapter;

	ArticleAuthCanceledListener(ArticleActivity.ArticleAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		Log.d("ArticleActivity", "onClick: Authentication Canceled");
	}
}
