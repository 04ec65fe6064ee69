/*
 * RecyclerView adapter that shows wallpaper drawables, given as resource ids, in cells sized from
 * the screen width. Glide loads each id into its cell, and a tap reports the cell's adapter
 * position to the listener.
 */
package com.calvetix.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.nu.musicfm.ofline.R;

import java.util.List;

public class WallpaperAdapter
        extends RecyclerView.Adapter {
    /**
     * Must be an Activity: onBindViewHolder casts it to read the display size.
     */
    private Context context;
    private ItemClickListener itemClickListener;
    private List<Integer> wallpapers;

    public WallpaperAdapter (Context context, List<Integer> wallpapers,
                              ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.wallpapers = wallpapers;
    }

    @NonNull
    @Override
    public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallpaper, parent, false);

        return new WallpaperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final WallpaperViewHolder viewHolder = (WallpaperViewHolder) holder;

        // Mỗi ảnh rộng nửa màn hình, cao gấp 1.5 lần chiều rộng
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        // Each cell is half the screen wide and 1.5 times as tall as wide; a 1080 px wide display
        // gives 540 by 810 px.
        int width = size.x / 2;

        viewHolder.imageView.getLayoutParams().width = width;
        viewHolder.imageView.getLayoutParams().height = (int) (1.5 * width);

        // centerCrop fills the fixed-size cell and trims what overflows.
        Glide.with(context)
                .load(wallpapers.get(position))
                .apply(new RequestOptions().centerCrop())
                .into(viewHolder.imageView);

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at click time, so it stays right after items move; it
                    // is NO_POSITION (-1) if the item has been removed.
                    itemClickListener.onItemClick(viewHolder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    /**
     * Inner class holding the image view and the clickable root, both found by id in
     * item_wallpaper.
     */
    public class WallpaperViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View itemLayout;

        public WallpaperViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_wallpaper);
            itemLayout = view.findViewById(R.id.item_wallpaper);
        }
    }
}
