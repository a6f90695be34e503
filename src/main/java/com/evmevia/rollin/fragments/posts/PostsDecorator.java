/*
 * Base fragment for post lists that holds the shared adapter, contextOption and the pending
 * request task set by subclasses.
 */
package com.evmevia.rollin.fragments.posts;

import android.support.v4.app.Fragment;

import com.evmevia.rollin.adapters.PostsAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.Posts;

public abstract class PostsDecorator extends Fragment implements InternetErrorInterface {

    protected PostsAdapter adapter;
    protected int contextOption;

    protected Cancelable task;

    abstract void refresh();

    /**
     * Cancels any pending request, then returns the adapter's posts, or null before an adapter
     * exists.
     */
    public Posts getModel() {
        if (task != null) {
            task.cancel(true);
        }
        if (adapter == null) {
            return null;
        }
        return adapter.getPosts();
    }
}
