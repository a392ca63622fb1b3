package com.cynelor.laguiklimbandoffline;

 /**
  * Opens the track-info dialog using only the item's title and description.
  */
 final class Audio548617$18 implements Runnable {
    final Audio548617 this$0;
    final AudioItem val$item;
    
    Audio548617$18(final Audio548617 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
     public final void run() {
         Audio548617 activity = this.this$0;
         activity.removeDialog(3);
         activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled; updateTrackInfoViews below
        // applies them.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
