/*
 * Renders CloudListItem rows for the picker's list and reuses recycled row views. Each row gets an
 * icon and spoken description for its storage solution, the solution's display name and the
 * account name as its two text lines, and a radio button checked from the item's flag.
 */
package com.htc.backup.oobe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;

public class CloudListItemAdapter  extends ArrayAdapter<CloudListItem> {

	private final Context mContext;
    private final LayoutInflater inflater;
    
    public CloudListItemAdapter(Context context, int resource, int textViewResourceId) {
	    super(context, resource, textViewResourceId);
	    mContext = context;
		inflater   = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View view;
    	CloudListItem item = getItem(position);
        // Inflates a new row only when the list offers no recycled view. attachToRoot is false
        // because the ListView adds the row itself.
        if (convertView == null) {
            view = inflater.inflate(R.layout.lib_listitem_2linetext_radio_app_it, parent, false);
        } else {
        	view = convertView;
        }
        
    	HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.list_item);
    	HtcRadioButton button = (HtcRadioButton) view.findViewById(R.id.list_item_primary_image);
        ImageView image_View = (ImageView) view.findViewById(R.id.next);
        
        final int GDRIVE_ICON = R.drawable.ic_leftpanel_drive;
        // Each of the three listed solutions sets both the image and the content description
        // together, so the icon and its spoken label always agree.
        if(item.getStorage()==StorageSolution.GDRIVE){
        	image_View.setImageResource(GDRIVE_ICON);
        	image_View.setContentDescription(mContext.getString(R.string.cloud_googledrive));
        }else if(item.getStorage()==StorageSolution.DROPBOX){
        	image_View.setImageResource(R.drawable.dropbox_icon_72);
        	image_View.setContentDescription(mContext.getString(R.string.cloud_dropbox));
        }else if(item.getStorage()==StorageSolution.VDISK){
            image_View.setImageResource(R.drawable.vdisk_icon_72);
            image_View.setContentDescription(mContext.getString(R.string.cloud_vdisk));
        }
        text.setPrimaryText(item.getStorage().displayName(mContext));
        // The second line shows the account name, which for the extra Drive row is the localized
        // adding-new-account text.
        text.setSecondaryText(item.getAccountName());
        // Both states are set explicitly because a recycled view may still show another row's
        // check.
        if(item.isButtonSelected() ==1){
        	button.setChecked(true);
        }else{
        	button.setChecked(false);
        }
		return view;
    }

   
}
