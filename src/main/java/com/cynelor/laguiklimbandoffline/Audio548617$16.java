package com.cynelor.laguiklimbandoffline;

/**
 * Receives the metadata search result for one item and shows its track info.
 */
final class Audio548617$16 implements UrlMetadataTask.ResultListener {
    final Audio548617 this$0;
    final AudioItem val$item;
    
     Audio548617$16(final Audio548617 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final SearchResult searchResult) {
        this.this$0.showTrackInfo(this.val$item, searchResult);
    }
    
    @Override
    public final void onFetchFinished(final String lastHtml, final int n) {
        // Only codes -3 and -1 store the fetched HTML; other codes keep the previous value.
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = lastHtml;
        }
    }
}
