/*
 * Builds an update prompt as an AlertDialog around an inflated layout with a titled header, an
 * optional subtitle, a list of text rows and two tappable text buttons. The constructor inflates
 * the layout, attaches a list adapter over the contents list, creates the dialog, then binds the
 * header and button views through DialogViews. Setters change those views before or after show()
 * is called. A tap on either button dismisses the dialog and then reports cancel or commit to the
 * registered listener, while a shared touch listener toggles an overlay over the pressed button.
 */
package com.xm.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import demo.xm.com.libxmfunsdk.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateTipDialog  implements View.OnClickListener{
	
	public interface OnUpdateDialogClickListener{
		void OnCanel();
		void OnCommit();
	}
	
	/**
	 * Adapter that reads the enclosing contents field on each call, so a list swapped in by
	 * addContent(List) is what later layouts see; a null list yields zero rows.
	 */
	class ContentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return contents==null?0:contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			TextView textView = null ;
			ImageView tip = null;
			// On first use a row is inflated and its text and tip views are stored as keyed tags,
			// so recycled rows skip the view lookups in the else branch.
			if(view==null){
				view = inflater.inflate(R.layout.funsdk_dlg_content_item, null);
				textView = view.findViewById(R.id.dlg_content_item_text);
				tip = view.findViewById(R.id.dlg_content_tip);
				view.setTag(R.id.dlg_content_item_text,textView );
				view.setTag(R.id.dlg_content_tip, tip);
			}else{
				textView = (TextView) view.getTag(R.id.dlg_content_item_text);
				tip = (ImageView) view.getTag(R.id.dlg_content_tip);
			}
			
			textView.setText(contents.get(position));
			// One flag drives the tip icon for every row; setContentTipEnable rebinds the rows to
			// apply a change.
			tip.setVisibility(contentTipEnable?View.VISIBLE:View.GONE);
			
			return view;
		}
	}
	
	/**
	 * Holds the header, subtitle and button views; it must be built after contentView is inflated,
	 * because its constructor looks them up there.
	 */
	class DialogViews{
		RelativeLayout topLayout ;
		View topLine;
		TextView topTitle;
		
		TextView subtitle;
		
		TextView nagativeButton;
		TextView nagativeOverlay;
		TextView positiveButton;
		TextView positiveOverlay;
		
		
		public DialogViews() {
			topLayout = contentView.findViewById(R.id.dlg_top_rl);
			topLine = contentView.findViewById(R.id.dlg_top_line);
			topTitle = contentView.findViewById(R.id.dlg_top_title);
			
			subtitle = contentView.findViewById(R.id.dlg_subtitle);
			// subTitleEnable is read only once here, with its default of true; later changes go
			// through setSubTitleEnable.
			subtitle.setVisibility(subTitleEnable?View.VISIBLE:View.GONE);
			
			nagativeButton = contentView.findViewById(R.id.nagative_button);
			nagativeOverlay = contentView.findViewById(R.id.nagative_button_overlay);
			positiveButton = contentView.findViewById(R.id.positive_button);
			positiveOverlay = contentView.findViewById(R.id.positive_button_overlay);
			
			positiveButton.setOnClickListener(UpdateTipDialog.this);
			nagativeButton.setOnClickListener(UpdateTipDialog.this);
			
			// touchListener is a field initializer, so it is already set when initDialog builds
			// this object from the constructor body.
			nagativeButton.setOnTouchListener(touchListener);
			positiveButton.setOnTouchListener(touchListener);
		}
	}
	
	private AlertDialog alertDialog;
	private DialogViews views;
	
	private ListView contentList;
	private LayoutInflater inflater ;
	private ContentAdapter adapter ;
	
	private View contentView ;
	private List<String> contents;
	OnUpdateDialogClickListener listener;

	private boolean subTitleEnable = true;
	
	private boolean contentTipEnable = false;
	
	
	public UpdateTipDialog(Context context) {
		inflater  = LayoutInflater.from(context);
		
		// contentView must exist before initDialog runs, because both the list lookup and
		// DialogViews read from it.
		contentView = inflater.inflate(R.layout.funsdk_update_tip_dlg, null);
		
		contents = new ArrayList<String>();
		initDialog(context);
	}

	private void initDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
		builder.setView(contentView);
		
		contentList = contentView.findViewById(R.id.dlg_content_list) ;
		adapter = new ContentAdapter();
		contentList.setAdapter(adapter);
		
		alertDialog= builder.create();
		
		views = new DialogViews();
	}
	
	public void addContent(String content){
		// Appends to whichever list contents currently points at, which after addContent(List) is
		// the caller's own list.
		contents.add(content);
	}
	
	public void addContent(List<String> cts){
		// Replaces the list reference instead of copying it; neither overload notifies the
		// adapter.
		contents = cts;
	}
	
	public void dimiss(){
		if(alertDialog!=null)
			alertDialog.dismiss();
		
	}
	
	public boolean getContentTipEnable() {
		return contentTipEnable;
	}
	
	public boolean getSubTitleEnable() {
		return subTitleEnable;
	}
	
	@Override
	public void onClick(View view) {
		// Dismissal comes first, so the dialog is already closed when the callback runs; with no
		// listener set, a tap just closes it.
		dimiss();
		
		if(listener!=null){
			if(view==views.nagativeButton){
				listener.OnCanel();
			}
			
			if(view==views.positiveButton){
				listener.OnCommit();
			}
		}
	}
	
	public void setContentTipEnable(boolean contentTipEnable) {
		this.contentTipEnable = contentTipEnable;
		adapter.notifyDataSetChanged();
	}
	
	public void setNagetiveButton(String text){
		views.nagativeButton.setText(text);
	}
	
	public void setOnUpdateDialogClickListener(OnUpdateDialogClickListener listener) {
		this.listener = listener;
	}
	
	public void setPositiveButton(String text){
		views.positiveButton.setText(text);
	}
	
	public void setPositiveButtonEnable(boolean enable) {
		views.positiveButton.setEnabled(enable);
	}
	
	public void setSubTitleEnable(boolean subTitleEnable) {
		this.subTitleEnable = subTitleEnable;
		views.subtitle.setVisibility(subTitleEnable?View.VISIBLE:View.GONE);
	}
	
	public void setThemeColor(int color){
		views.topLine.setBackgroundColor(color);
		views.topTitle.setTextColor(color);
	}
	
	public void setTitle(String title){
		views.topTitle.setText(title);
	}
	
	public void show(){
		if(alertDialog != null ){
			alertDialog.show();
		}
	}
	
	/**
	 * Returning false leaves the event to the button's own handling, so onClick still fires after
	 * ACTION_UP.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				setButtonOverlayVisible(view, true);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setButtonOverlayVisible(view, false);
				break;

			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * INVISIBLE rather than GONE keeps the overlay's layout space when it is hidden; views other
	 * than the two buttons are ignored.
	 */
	private void setButtonOverlayVisible(View view ,boolean visible){
		if(view==views.nagativeButton){
			views.nagativeOverlay.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}else if(view == views.positiveButton){
			views.positiveOverlay.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
	}
	
}
