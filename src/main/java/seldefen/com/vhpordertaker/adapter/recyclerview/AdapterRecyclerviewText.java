/*
 * Supplies rows from item_recyclerview_text to a RecyclerView and leaves the count, the text in
 * each row and click handling to an OnRecyclerViewListener. The Holder exposes a label, a subtitle
 * and a detail TextView, which the listener fills in OnRecyclerViewItemBind. The listener is held
 * in a static field, so setting it on one instance replaces it for every instance of this class.
 * It has to be set before the list is attached, because getItemCount and bindData call it
 * directly.
 */
package seldefen.com.vhpordertaker.adapter.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import seldefen.com.vhpordertaker.R;

public class AdapterRecyclerviewText extends RecyclerView.Adapter<AdapterRecyclerviewText.Holder> {

	
	private RecyclerView recyclerView;
	private static OnRecyclerViewListener recyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener myRecyclerViewListener) {
        recyclerViewListener = myRecyclerViewListener;
    }
	
	public AdapterRecyclerviewText(RecyclerView recyclerView) {
		
		this.recyclerView = recyclerView;
		
	}

    @Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_text, parent, false);
        
        return new Holder(recyclerView, view);
        
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		
		holder.bindData(position); 
		
	}

	@Override
	public int getItemCount() {
		
		// The listener alone decides the count: returning 0 leaves the list empty, and no row is
		// ever bound.
		return recyclerViewListener.OnRecyclerViewItemCount(recyclerView);
		
	}

    public interface OnRecyclerViewListener {

        public int OnRecyclerViewItemCount(RecyclerView recyclerView);
        public void OnRecyclerViewItemBind(RecyclerView recyclerView, Holder holder, int position);
        public void OnRecyclerViewItemClicked(RecyclerView recycleView, Holder holder, int position);
    }
	
	public static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener{

		public TextView textView;
		public TextView textViewSubtitle;
		public TextView textViewDetail;
		private RecyclerView recyclerView;
		
		Holder(RecyclerView recyclerView, View view) {

            super(view);
		    this.recyclerView = recyclerView;
		    textView = view.findViewById(R.id.textview_label);
            textViewSubtitle = view.findViewById(R.id.textview_subtitle);
            textViewDetail = view.findViewById(R.id.textview_detail);
            textView.setOnClickListener(v -> recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, this, getAdapterPosition()));
            view.setOnClickListener(this);
			
		}	
		
		void bindData(int position) {
			
			recyclerViewListener.OnRecyclerViewItemBind(recyclerView, this, position);
			
		}

		@Override
		public void onClick(View v) {

			// getAdapterPosition gives the row's position at click time, which can differ from the
			// position it was bound with if items have moved since.
			if (recyclerViewListener != null) recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, this, getAdapterPosition());
			
		}
		
	}
	
}
