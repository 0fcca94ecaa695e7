/*
 * Binds cursor rows to list rows. The caller owns the cursor: it passes one in through swapCursor
 * and closes the one returned. Each bind fills the text at once, clears the image and tags the
 * ImageView with the thumbnail URL. A background thread then downloads the bitmap and posts it to
 * the view. The tag check drops results for holders that have since been bound to another video.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the rows of a videos-table cursor (title, pubdate, thumb), one video_list_row each. The
 * thumbnail is fetched on a thread of its own and shown if the row still shows that video.
 */
public class VideoAdapter
        extends RecyclerView.Adapter<VideoAdapter.ViewHolder>
{
    public static class ViewHolder
            extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView date;
        final ImageView thumb;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.video_title);
            date = itemView.findViewById(R.id.video_date);
            thumb = itemView.findViewById(R.id.video_thumb);
        }
    }

    private final Context context;
    /**
     * Null until the first swapCursor, and the list is empty while it is.
     */
    private Cursor cursor;

    public VideoAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Shows the new cursor and gives back the old one, which it does not close.
     */
    public Cursor swapCursor(Cursor newCursor)
    {
        Cursor old = cursor;
        cursor = newCursor;
        // Triggers a full refresh, since the new cursor may differ in every row.
        notifyDataSetChanged();
        return old;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Moves the shared cursor before each read, so no other code may move it while rows are
        // bound.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        final String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        final ImageView thumb = holder.thumb;
        // Clears the image first, since a recycled holder would otherwise show the previous
        // video's thumbnail until the download ends.
        thumb.setImageDrawable(null);
        thumb.setTag(thumbUrl);
        if (thumbUrl == null)
        {
            return;
        }
        // Every bind downloads again; nothing here keeps earlier bitmaps.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    InputStream in = new URL(thumbUrl).openStream();
                    final Bitmap bitmap;
                    try
                    {
                        // decodeStream gives null for data it can't decode, and the view is then
                        // left empty.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    finally
                    {
                        in.close();
                    }
                    // post runs the update on the UI thread, the only thread allowed to touch the
                    // view.
                    thumb.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If the holder was rebound to a different URL meanwhile, the tag no
                            // longer matches and the bitmap is dropped.
                            if (thumbUrl.equals(thumb.getTag()))
                            {
                                thumb.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
                catch (IOException e)
                {
                    Log.w("VideoAdapter", "Cannot load the thumbnail " + thumbUrl, e);
                }
            }
        }).start();
    }

    @Override
    public int getItemCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }
}
