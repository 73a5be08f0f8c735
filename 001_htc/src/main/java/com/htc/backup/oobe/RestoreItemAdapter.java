/*
 * Binds RestoreItem entries to picker rows, each with a two-line text, a radio button and a
 * separator. It keeps its own array of the last addAll argument and uses it to look at the
 * previous row. A separator is shown only where a row's item is not equal to the previous one,
 * which means a different cloudSA or saType. The separator is labelled with the uppercased storage
 * display name plus any hint. Items should be loaded by a single addAll into an empty adapter so
 * the array lines up with the adapter's positions.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcRadioButton;

import java.util.Collection;

@SuppressLint("ResourceAsColor")
public class RestoreItemAdapter extends ArrayAdapter<RestoreItem>
{
    /**
     * Replaced, not appended to, on each addAll call; getView indexes it by row position.
     */
    private Object[] items;
    Context mContext;
    LayoutInflater inflater;

    public RestoreItemAdapter(Context context, int resource, int textViewResourceId)
    {
        super(context, resource, textViewResourceId);
        this.mContext = context;
        this.inflater = (LayoutInflater) (this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public void addAll(Collection<? extends RestoreItem> collection)
    {
        super.addAll(collection);
        items = collection.toArray();
    }

    @Override
    public void addAll(RestoreItem... items)
    {
        super.addAll(items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final RestoreItem item = getItem(position);

        // Rows are recycled, so every branch below sets the separator visibility, the secondary
        // text visibility and the radio state explicitly, leaving no stale state from an earlier
        // row.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.restore_list_item_picker, parent, false);
        }
        HtcListItem2LineText twolinetextView = (HtcListItem2LineText) convertView.findViewById(R.id.backup_item_text);
        HtcRadioButton radioBtnView = (HtcRadioButton) convertView.findViewById(R.id.backup_item_button);

        // Example: for items A and B with the same storage and C with a different one, row 1 hides
        // its separator and row 2 shows one labelled with C's storage. Row 0 never shows a
        // separator.
        if (position >= 1)
        {
            RestoreItem itemPrev = (RestoreItem) items[position - 1];
            if (itemPrev != null && itemPrev.equals(item))
            {
                convertView.findViewById(R.id.backup_item_separator).setVisibility(View.GONE);
            }
            else
            {
                HtcListItemSeparator separator = (HtcListItemSeparator)convertView.findViewById(R.id.backup_item_separator);
                separator.setVisibility(View.VISIBLE);
                // With a non-empty hint the label becomes "NAME (hint)"; otherwise it is the
                // uppercased name alone.
                if (item.getSAHint() != null && item.getSAHint().length() > 0)
                {
                    separator.setText(0, StorageSolution.byName(item.getSaType()).displayName(getContext()).toUpperCase() + " (" + item.getSAHint() + ")");
                }
                else
                {
                    separator
                            .setText(0, StorageSolution.byName(item.getSaType()).displayName(getContext()).toUpperCase());

                }
            }
        }
        else
        {
            convertView.findViewById(R.id.backup_item_separator).setVisibility(View.GONE);
        }

        twolinetextView.setPrimaryText(item.getPrimaryText());
        // The secondary line is empty when the item had no usable backup time, so the line is
        // collapsed.
        if (item.getSecondaryText().isEmpty())
        {
            twolinetextView.setSecondaryTextVisibility(View.GONE);
        }
        else
        {
            twolinetextView.setSecondaryTextVisibility(View.VISIBLE);
            twolinetextView.setSecondaryText(item.getSecondaryText());
            twolinetextView.setSecondaryTextSingleLine(false);
        }

        if (item.isButtonSelected() == 1)
        {
            radioBtnView.setChecked(true);
        }
        else
        {
            radioBtnView.setChecked(false);
        }

        return convertView;
    }

}
