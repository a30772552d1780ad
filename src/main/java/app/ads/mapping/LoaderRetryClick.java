/*
 * Click listener for a failed footer. A tap calls triggerLoadMore on the stored item, which must
 * be a ScrollLoadListener.
 */
package app.ads.mapping;

import android.view.View;

public final class LoaderRetryClick implements View.OnClickListener {
    public final Object item;
    
    public LoaderRetryClick(final Object item) {
        this.item = item;
    }
    
    @Override
    public final void onClick(final View view) {
        ((ScrollLoadListener)this.item).triggerLoadMore();
    }
}
