package com.cynelor.laguiklimbandoffline;

import android.widget.Toast;

/**
 * Handles a failed track-info lookup by closing dialog 3 and showing a toast.
 */
final class Audio548617$19 implements Runnable {
    final Audio548617 this$0;
    
     Audio548617$19(final Audio548617 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
     public final void run() {
         Audio548617 activity = this.this$0;
         activity.removeDialog(3);
         // 1 is Toast.LENGTH_LONG.
         Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
