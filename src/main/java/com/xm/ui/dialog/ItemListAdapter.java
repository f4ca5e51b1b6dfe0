package com.xm.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import demo.xm.com.libxmfunsdk.R;

import java.util.List;

/**
 * A RecyclerView adapter of text rows. A row click reaches the OnItemClickListener with the row
 * view and its position (as position and id); there is no AdapterView, so the parent is null.
 */
public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<String> data;
	private AdapterView.OnItemClickListener listener;

	public void setData(List<String> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.funsdk_item_list_text, parent, false)) {};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getBindingAdapterPosition();
				if (listener != null && position != RecyclerView.NO_POSITION) {
					listener.onItemClick(null, v, position, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((TextView) holder.itemView).setText(data.get(position));
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.size();
	}
}
