package seldefen.com.vhpordertaker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of the custom-menu dialog, one per cart line of the selected article. Holds no data of its
 * own: count, binding and clicks all go to the listener.
 */
public class AdapterRecyclerViewCustomMenu extends RecyclerView.Adapter<AdapterRecyclerViewCustomMenu.Holder> {

	private RecyclerView recyclerView;
	/**
	 * Static like its siblings': the last listener set applies to every instance.
	 */
	private static OnRecyclerViewListener recyclerViewListener;

	public void setOnRecyclerViewListener(OnRecyclerViewListener myRecyclerViewListener) {
		recyclerViewListener = myRecyclerViewListener;
	}

	public AdapterRecyclerViewCustomMenu(RecyclerView recyclerView) {

		this.recyclerView = recyclerView;

	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_custom_menu, parent, false);

		return new Holder(recyclerView, view);

	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {

		recyclerViewListener.OnRecyclerViewItemBind(recyclerView, holder, position);

	}

	@Override
	public int getItemCount() {

		return recyclerViewListener.OnRecyclerViewItemCount(recyclerView);

	}

	/**
	 * Callers override only the methods they use.
	 */
	public interface OnRecyclerViewListener {

		default int OnRecyclerViewItemCount(RecyclerView recyclerView) { return 0; }
		default void OnRecyclerViewItemBind(RecyclerView recyclerView, Holder holder, int position) { }
		/** id is the clicked child's view id (min, plus, delete or special request). */
		default void OnRecyclerViewItemContentClick(int id, int position) { }
		default void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position) { }
		default void onItemClick(int position) { }
	}

	public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView textViewRemark;
		public TextView textViewQty;
		private RecyclerView recyclerView;

		Holder(RecyclerView recyclerView, View view) {

			super(view);
			this.recyclerView = recyclerView;
			textViewRemark = view.findViewById(R.id.textview_custom_menu_remark);
			textViewQty = view.findViewById(R.id.textview_custom_menu_qty);
			// Each button reports its own id with the row's position.
			for (int id : new int[] {R.id.button_custom_menu_min, R.id.button_custom_menu_plus, R.id.imageViewDelete, R.id.imageViewSpecialRequest})
				view.findViewById(id).setOnClickListener(v -> recyclerViewListener.OnRecyclerViewItemContentClick(v.getId(), getAdapterPosition()));
			view.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {

			if (recyclerViewListener == null) return;
			recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, getAdapterPosition());
			recyclerViewListener.onItemClick(getAdapterPosition());

		}

	}

}
