/*
 * Adapter for order photos that are being uploaded. Each row is a string map with a local path, an
 * upload address, an isUpload state and an isNetWorkPic flag. getView turns these into an image
 * loaded through ImageLoader, a loading spinner for "D", a failure icon for "N" and a delete icon
 * only for local pictures. A delete tap passes the row position to the IInterface callback. remove
 * takes a row out of the shared list but does not refresh the view, so notifyDataSetChanged has to
 * follow it.
 */
package com.garrevan.driver.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrevan.driver.R;
import com.garrevan.driver.myinterface.IInterface;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;
import java.util.Map;

/**
 * @Description:订单图片上传适配器
 */
public class OrderPhotoAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;
    /**
     * Side length in pixels for the square picture and the failure icon; zero or less keeps the
     * layout's own size.
     */
    private int imgWidth;
    private IInterface iInterface;


    public OrderPhotoAdapter(Context context, int imgWidth, List<Map<String, String>> list, IInterface iInterface) {
        this.context = context;
        this.imgWidth = imgWidth;
        this.list = list;
        this.iInterface = iInterface;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Removes from the list passed to the constructor, which the caller also holds. No
     * notifyDataSetChanged is called here, so the caller must call it.
     */
    public void remove(int index) {
        list.remove(index);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_order_photo, null);
            holder = new ViewHolder();
            holder.ivPic = (ImageView) view.findViewById(R.id.order_photo_item_iv_pic);
            holder.ivFail = (ImageView) view.findViewById(R.id.order_photo_item_iv_fail);
            holder.ivDelete = (ImageView) view.findViewById(R.id.order_photo_item_iv_delete);
            holder.loading = (AVLoadingIndicatorView) view.findViewById(R.id.order_photo_item_loading);
            // Sizing happens only when a row is first inflated, and recycled rows keep it. Both
            // images share the same LayoutParams object.
            if (imgWidth > 0) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.width = imgWidth;
                layoutParams.height = imgWidth;
                holder.ivPic.setLayoutParams(layoutParams);
                holder.ivFail.setLayoutParams(layoutParams);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Map<String, String> map = getItem(position);
        String localFile = MapUtils.getString(map, "localFile");
        String uploadFile = MapUtils.getString(map, "uploadFile");
        String isUpload = MapUtils.getString(map, "isUpload"); //(Y:上传OK ,N:失败，D:上传中)
        String isNetWorkPic = MapUtils.getString(map, "isNetWorkPic");//(Y:是，N:否)

        // The two state checks are independent: "Y", or any other value, hides both the spinner
        // and the failure icon.
        if ("D".equals(isUpload)) {
            holder.loading.setVisibility(View.VISIBLE);
        } else {
            holder.loading.setVisibility(View.GONE);
        }
        if ("N".equals(isUpload)) {
            holder.ivFail.setVisibility(View.VISIBLE);
        } else {
            holder.ivFail.setVisibility(View.GONE);
        }

        if (Utils.isNull(localFile)) {
            ImageLoader.getInstance().displayImage(uploadFile, holder.ivPic, operation());
        } else {
            ImageLoader.getInstance().displayImage("file://" + localFile, holder.ivPic, operation());
        }
        // Delete is offered only for local pictures that are not network pictures.
        if ("Y".equals(isNetWorkPic) || Utils.isNull(localFile)) {
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.ivDelete.setVisibility(View.VISIBLE);
        }
        // A new listener is set on each bind, so a recycled row reports its current position.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除事件
                iInterface.iListener(position);
            }
        });
        return view;

    }



    /**
     * Builds a new options object on every call. It shows a placeholder while loading, a failure
     * icon for an empty address or a failed load, caches in memory, stretches to the view size,
     * and uses RGB_565, which takes 2 bytes per pixel instead of 4. resetViewBeforeLoading clears
     * a recycled row's old picture before the new one arrives.
     */
    private DisplayImageOptions operation() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.waybilldetails_icon_placeholder)
                .showImageForEmptyUri(R.mipmap.waybilldetails_icon_fail)
                .showImageOnFail(R.mipmap.waybilldetails_icon_fail)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
        return options;
    }

     class ViewHolder {
        ImageView ivPic,ivFail,ivDelete;
        AVLoadingIndicatorView loading;
    }
}
