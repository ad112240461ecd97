package com.evroto.xiaohei.utils.loader;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.evroto.xiaohei.activity.R;

/**
 * Process-wide holder of one Volley queue and one ImageLoader backed by ImageCache. All showImage
 * overloads share them.
 */
public class VolleyImageLoader {

    private ImageLoader imageLoader = null;
    private ImageListener listener = null;
    private ImageCache mImageCache = null;
    
    private static VolleyImageLoader mImageLoader = null;
    
    private VolleyImageLoader(Context context){
        RequestQueue mQueue = Volley.newRequestQueue(context);

        mImageCache = new ImageCache(context);
        imageLoader = new ImageLoader(mQueue, mImageCache);
    }
    
    /**
     * Only the first call's context builds the instance, and later contexts are ignored.
     */
    public static VolleyImageLoader getImageLoader (Context context) {
        if(mImageLoader == null){
            mImageLoader = new VolleyImageLoader(context);
        }
        
        return mImageLoader;
    }
    
    /**
     * Image displayed image to imageView 
     * 
     * @param imageView image display
     * @param strImgUrl image url
     */
    public void showImage(ImageView imageView, String strImgUrl){
        // Blank URLs and any URL without "http" in it are dropped silently, leaving the view's
        // current image and scale type untouched.
        if(TextUtils.isEmpty(strImgUrl) || !strImgUrl.contains("http")){
            return;
        }

        imageView.setScaleType(ScaleType.FIT_XY);
        // shape_bg shows while loading. An error resource of 0 tells Volley to set no error image,
        // so a failed load keeps the placeholder.
        listener = ImageLoader.getImageListener(imageView, R.drawable.shape_bg, 0);
        if(listener != null){
            imageLoader.get(strImgUrl, listener);
        }
    }
    
    /**
     * Image displayed image to imageView 
     * 
     * @param imageView image display
     * @param strImgUrl image url
     * @param scaleType zoom type
     */
    public void showImage(ImageView imageView, String strImgUrl, ScaleType scaleType){
        if(TextUtils.isEmpty(strImgUrl) || !strImgUrl.contains("http")){
            return;
        }

        imageView.setScaleType(scaleType);
        listener = ImageLoader.getImageListener(imageView, R.drawable.shape_bg, 0);
        imageLoader.get(strImgUrl, listener);
    }
    
    /**
     * Image displayed image to imageView 
     * 
     * @param imageView image view
     * @param strImgUrl image url
     * @param listener  listener
     */
    public void showImage(ImageView imageView, String strImgUrl, ImageListener listener){
        // The caller's listener replaces the built-in one, so it alone must put the bitmap into
        // the view. imageView only gets its scale type here.
        if(TextUtils.isEmpty(strImgUrl) || !strImgUrl.contains("http")){
            return;
        }
        
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageLoader.get(strImgUrl, listener);
    }
    
    /**
     * Image displayed image to imageView 
     * 
     * @param imageView image view
     * @param strImgUrl image url
     * @param maxWidth  max width
     * @param maxHeight max height
     */
    public void showImage(ImageView imageView, String strImgUrl, int maxWidth, int maxHeight){
        if(TextUtils.isEmpty(strImgUrl) || !strImgUrl.contains("http")){
            return;
        }

        imageView.setScaleType(ScaleType.CENTER_CROP);
        listener = ImageLoader.getImageListener(imageView, R.drawable.shape_bg, 0);
        // Volley decodes the bitmap to fit within maxWidth x maxHeight, and 0 for either side
        // leaves that side unbounded.
        imageLoader.get(strImgUrl, listener, maxWidth, maxHeight);
    }
    
    /**
     * Delete image cache
     */
    public void deleteImageCache () {
        mImageCache.deleteImageCache();
    }

}
