/*
 * Dialog button handler that only logs that the miscellaneous article dialog was canceled; the
 * owner it holds is never used.
 */
package seldefen.com.vhpordertaker.orders;

import android.content.DialogInterface;
import android.util.Log;

class MiscArticleCanceledListener implements DialogInterface.OnClickListener
{
	private final MiscArticlePasswordListener owner;

	MiscArticleCanceledListener(MiscArticlePasswordListener owner) {this.owner = owner;}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		Log.d("ArticleActivity", "onClick: Miscellaneous Article Canceled");
	}
}
