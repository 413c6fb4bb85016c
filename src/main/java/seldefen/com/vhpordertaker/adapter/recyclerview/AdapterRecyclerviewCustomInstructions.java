/*
 * Feeds a RecyclerView with rows inflated from item_recyclerview_text and leaves every decision to
 * an OnRecyclerViewListener. The listener supplies the item count, fills each Holder's text views
 * when a row is bound, and receives clicks with the row's adapter position. The listener field is
 * static, so the last listener set on any instance serves all instances of this adapter class. It
 * must be set before the RecyclerView first asks for the count or binds a row, since those calls
 * go straight to it.
 */
package seldefen.com.vhpordertaker.adapter.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import seldefen.com.vhpordertaker.R;

public class AdapterRecyclerviewCustomInstructions extends RecyclerView.Adapter<AdapterRecyclerviewCustomInstructions.Holder> {

	
	private RecyclerView recyclerView;
	private static OnRecyclerViewListener recyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener myRecyclerViewListener) {
        recyclerViewListener = myRecyclerViewListener;
    }
	
	/**
	 * The RecyclerView kept here is passed to every callback, so one listener can tell which list
	 * a call comes from.
	 */
	public AdapterRecyclerviewCustomInstructions(RecyclerView recyclerView) {
		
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
		private RecyclerView recyclerView;
		
		Holder(RecyclerView recyclerView, View view) {

            super(view);
		    this.recyclerView = recyclerView;
		    textView = view.findViewById(R.id.textview_label);
            textViewSubtitle = view.findViewById(R.id.textview_subtitle);
            // A tap on the label is consumed by this listener and does not reach the row listener
            // set next. Either way the same click callback fires with the current adapter
            // position.
            textView.setOnClickListener(v -> recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, this, getAdapterPosition()));
            view.setOnClickListener(this);
			
		}	
		
		void bindData(int position) {
			
			recyclerViewListener.OnRecyclerViewItemBind(recyclerView, this, position);
			
		}

		@Override
		public void onClick(View v) {

			if (recyclerViewListener != null) recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, this, getAdapterPosition());
			
		}
		
	}
	
}
