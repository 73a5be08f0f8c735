/*
 * Shows one row per restore progress event, with the event's display name and an icon for its
 * status. A failed event shows a close icon, a processing event shows a backup icon spinning in
 * place, and a succeeded event shows an OK icon tinted with a theme color. Each call builds a
 * fresh rotate animation and a detached ImageView that only serves to load drawables. A status
 * outside -1, 0 and 1 leaves whatever image the recycled row already had.
 */
package com.htc.backup.oobe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

public class RestoreProgressAdapter extends ArrayAdapter<RestoreProgressEventItem>
{
    Context mContext;
    LayoutInflater inflater;

    public RestoreProgressAdapter(Context context, int resource)
    {
        super(context, resource);
        this.mContext = context;
        this.inflater = (LayoutInflater) (this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final RestoreProgressEventItem item = getItem(position);

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.restore_progress_list_item_picker, parent, false);
        }
        HtcListItem2LineText textView = (HtcListItem2LineText) convertView.findViewById(R.id.progress_item_text);
        // Rows use only the primary line, so the secondary line is hidden on every bind.
        textView.setSecondaryTextVisibility(View.GONE);

        // When the item is null the primary text keeps whatever the recycled row held.
        if (item != null)
        {
            textView.setPrimaryText(item.getDisplay_name());
        }
        ImageView internal = (ImageView) convertView.findViewById(R.id.progress_item_status_image);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // newIv is never added to the row; it only resolves drawables for the status icon below.
        ImageView newIv = new ImageView(mContext);
        newIv.setLayoutParams(lp);
        

        // Turns a full 360 degrees around the view's center; with the linear interpolator and 3000
        // ms per turn it spins at a steady 120 degrees per second, repeating until the animation
        // is replaced or cleared.
        RotateAnimation anim = new RotateAnimation
                (0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(3000);
        switch (item.getStatus())
        {
            case -1: // failed
                internal.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_menu_close));
                // Clearing the animation stops the spin on a recycled row that was showing a
                // processing event.
                internal.setAnimation(null);
                internal.setContentDescription(mContext.getString(R.string.progress_restore_failed));
                break;
            case 0: // processing
                newIv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_backup));
                internal.setImageDrawable(newIv.getDrawable());
                internal.setAnimation(anim);
                internal.setVisibility(View.VISIBLE);
                internal.setContentDescription(mContext.getString(R.string.progress_restore_processing));
                break;
            case 1: // succeed
                newIv.setImageResource(R.drawable.ic_ok);
                Drawable drawable = newIv.getDrawable();
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                // The copy from the constant state is mutated so the theme-color filter applies
                // only to this instance and not to other drawables loaded from ic_ok.
                Drawable drawable2 = drawable.getConstantState().newDrawable();
                drawable2.mutate(); // Toggle bit on the instance
                // Tinted with the HtcCommonUtil common theme color at index 5.
                drawable2.setColorFilter(HtcCommonUtil.getCommonThemeColor(mContext,
                        5), PorterDuff.Mode.SRC_ATOP);
                internal.setImageDrawable(drawable2);
                internal.setAnimation(null);
                internal.setVisibility(View.VISIBLE);
                internal.setContentDescription(mContext.getString(R.string.progress_restore_succeed));
                break;
            default:
                break;
        }
        return convertView;
    }
}
