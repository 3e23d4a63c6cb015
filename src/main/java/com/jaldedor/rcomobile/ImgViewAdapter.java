package com.jaldedor.rcomobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldedor.rcomobile.common.ImageModel;

import java.util.ArrayList;

/**
 * Thumbnail strip of an order's stored photos. Each ImageModel's imagePath is Base64 JPEG text,
 * which is decoded for display; text that does not decode leaves the thumbnail empty.
 */
public class ImgViewAdapter extends RecyclerView.Adapter<ImgViewAdapter.ViewHolder> {

    private Context context;
    private ArrayList<ImageModel> imgList;


    /**
     * The flag ("1" from every caller) does not change what is shown.
     */
    public ImgViewAdapter(Context context, ArrayList<ImageModel> imgList, String flag) {
        this.context = context;
        this.imgList = imgList;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgView;

        public ViewHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.sv_imgview);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sv_imageview, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(imgList.get(position).getimagePath(), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.imgView.setImageBitmap(bitmap);
    }


    @Override
    public int getItemCount() {
        return imgList == null ? 0 : imgList.size();
    }
}
