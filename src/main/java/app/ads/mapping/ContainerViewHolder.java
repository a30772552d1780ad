/*
 * Base holder for an inflated row that keeps the row view, the width the adapter passes, an API
 * client and the child container, and offers typed view lookups and visibility helpers.
 * FeedAdapter uses it directly for rows of unknown type.
 */
package app.ads.mapping;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.ApiClient;

import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;

public class ContainerViewHolder extends RecyclerView.ViewHolder
{
    public final View itemView;
    public final int width;
    public final ApiClient api;
    public final ViewGroup container;
    
    public ContainerViewHolder(final View itemView, final int width) {
        super(itemView);
        this.itemView = itemView;
        this.width = width;
        // Fetched once for each holder, when it is constructed.
        this.api = ZodiacApp.Companion.getApiClient();
        final View viewById = this.itemView.findViewById(R.id.holder_container);
        // The cast fails if the holder_container view is not a ViewGroup.
        this.container = (ViewGroup)viewById;
    }
    
    /**
     * The cast to T is unchecked, so a wrong type fails where the result is used.
     */
    public final <T extends View> T findView(final int n) {
        final Object viewById = this.itemView.findViewById(n);
        return (T)viewById;
    }
    
    public final View getItemView() {
        return this.itemView;
    }

    public final View getView() {
        return this.itemView;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final ApiClient getApi() {
        return this.api;
    }
    
    public final ViewGroup getContainer() {
        return this.container;
    }
    
    public final void hide(final View view) {
        view.setVisibility(View.GONE);
    }
    
    /**
     * INVISIBLE keeps the view's space, while GONE in hide frees it.
     */
    public final void makeInvisible(final View view) {
        view.setVisibility(View.INVISIBLE);
    }
    
    public final void show(final View view) {
        view.setVisibility(View.VISIBLE);
    }
}
