/*
 * Mirrors the database children of the given reference as posts, in two parallel lists: keys in
 * mPostIds and values in mPosts, always at the same indices. The add, change and remove callbacks
 * keep both lists in step and send the matching notify call. A separate single-value listener
 * fires once for the initial data and hides the TopicFragment progress bar. That listener also
 * runs when the node has no children, when no child event ever fires.
 */
package com.selravik.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.selravik.R;
import com.selravik.fragment.TopicFragment;
import com.selravik.model.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts under "posts", kept current by a child listener. TopicFragment.progressBar is hidden
 * once they have loaded, also when there are none.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

    private final Context mContext;
    private final List<Post> mPosts = new ArrayList<>();
    /**
     * Parallel to mPosts: index i holds the key of the i-th post, so one indexOf lookup serves
     * both lists.
     */
    private final List<String> mPostIds = new ArrayList<>();

    public PostAdapter(Context context, DatabaseReference ref) {
        mContext = context;
        ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Key and value are appended together so the two lists stay the same length.
                mPostIds.add(dataSnapshot.getKey());
                mPosts.add(dataSnapshot.getValue(Post.class));
                notifyItemInserted(mPosts.size() - 1);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // A key that was never added gives -1, and the change is skipped.
                int index = mPostIds.indexOf(dataSnapshot.getKey());
                if (index > -1) {
                    mPosts.set(index, dataSnapshot.getValue(Post.class));
                    notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = mPostIds.indexOf(dataSnapshot.getKey());
                if (index > -1) {
                    // Both lists lose the same index before the notify call, so they stay aligned;
                    // for example, removing index 2 of 5 shifts the last two posts down in both
                    // lists.
                    mPostIds.remove(index);
                    mPosts.remove(index);
                    notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Heard after the child events of the data already there.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The static bar is touched only if the fragment has created it.
                if (TopicFragment.progressBar != null) {
                    TopicFragment.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * position must be inside the current list; no bounds check is done here.
     */
    public Post getItem(int position) {
        return mPosts.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_post, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Post post = mPosts.get(position);
        holder.title_tv.setText(post.title);
        holder.nickname_tv.setText(post.nickname);
        // A postTime of zero or less shows no time label.
        holder.time_tv.setText(post.postTime > 0 ? DateUtils.getRelativeTimeSpanString(post.postTime) : "");
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title_tv, nickname_tv, time_tv;

        ViewHolder(View itemView) {
            super(itemView);
            title_tv = (TextView) itemView.findViewById(R.id.title_tv);
            nickname_tv = (TextView) itemView.findViewById(R.id.nickname_tv);
            time_tv = (TextView) itemView.findViewById(R.id.time_tv);
        }
    }
}
