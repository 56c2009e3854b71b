/*
 * Full-screen, non-cancelable dialog that shows a sequence of banners, one PayOrder per banner,
 * picked by currentIndex. show loads the current banner's image in an AsyncTask into an LruCache
 * and then into the ImageView. The close button calls dismiss, which moves to the next banner and
 * shows it again; after the last banner it closes the dialog and finishes the host activity.
 * setBannerList must be called before the close button is used, and the two-argument constructor
 * must be used, since only it sets activity.
 */
package com.mitetor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitetor.Bean.PayOrder;
import com.mitetor.ui.WebviewActivity;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * banner弹窗
 */
public class BannerDialog extends Dialog {
    private ImageView bannerImage;
    private ProgressBar progressBar;
    private LruCache<String, Bitmap> imageCache;
    private List<PayOrder> bannerList;
    private int currentIndex = 0;
    private Activity activity;

    public BannerDialog(Context context) {
        super(context);
    }

    /**
     * Casts the context to Activity; passing any other Context throws ClassCastException.
     */
    public BannerDialog(Context context, int theme) {
        super(context, theme);
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(getContext());
    }

    private void initView(Context context) {
        this.setCancelable(false);
        Window window = getWindow();
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(ResourceUtils.getLayoutId("ulu_banner"), null);
        setContentView(layout);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //设置属性
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // maxMemory is converted to kilobytes and an eighth of it is kept, so a 256 MB heap gives
        // 262144 / 8 = 32768 KB; sizeOf below also counts kilobytes, so the units match.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        bindViews();
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResourceUtils.getViewId("pb_load"));
        findViewById(ResourceUtils.getViewId("ulu_banner_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        bannerImage = (ImageView) findViewById(ResourceUtils.getViewId("ulu_banner_image"));
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the banner opens WebviewActivity only when the current order reports
                // isFinished; getSignature is passed as the url extra and getGoogleOrderId as the
                // tittle extra.
                if (bannerList.get(currentIndex).isFinished()) {
                    Intent intent = new Intent(activity, WebviewActivity.class);
                    intent.putExtra("url", bannerList.get(currentIndex).getSignature());
                    intent.putExtra("tittle", bannerList.get(currentIndex).getGoogleOrderId());
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void show() {
        // Guarding super.show lets dismiss call show again on an already open dialog just to load
        // the next image.
        if (!isShowing()) {
            super.show();
        }
        if (bannerList == null) {
            return;
        }
        // The image URL is the current item's orderId followed directly by its purchaseData.
        loadImage(bannerList.get(currentIndex).getOrderId() + bannerList.get(currentIndex).getPurchaseData());
    }

    @Override
    public void dismiss() {
        // bannerList must be set here; with three banners, the close button moves the index from 0
        // to 1 to 2, and the third press closes the dialog and finishes activity.
        if (currentIndex < bannerList.size() - 1) {
            currentIndex++;
            show();
        } else {
            super.dismiss();
            activity.finish();
        }
    }

    public void setBannerList(List<PayOrder> bannerList) {
        this.bannerList = bannerList;
    }

    public void loadImage(String imageUrl) {
        AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {
            private InputStream inputStream;

            @Override
            protected String doInBackground(String[] urls) {
                return downloadImage(urls);
            }

            @Override
            protected void onPostExecute(String s) {
                showImage(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            protected String downloadImage(String[] urls) {
                // Runs on a background thread; a null stream or an image that can't be decoded
                // yields null, which showImage treats as nothing to show.
                inputStream = HttpClient.getStream(urls[0]);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        // The bitmap is cached under its URL and the URL is returned, so the UI
                        // thread fetches the bitmap from the cache instead of receiving it
                        // directly.
                        imageCache.put(urls[0], bitmap);
                        return urls[0];
                    }
                }
                return null;
            }

            protected void showImage(String url) {
                super.onPostExecute(url);
                // Runs on the UI thread; the spinner is hidden whether or not the download worked.
                progressBar.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(url)) {
                    bannerImage.setImageBitmap(imageCache.get(url));
                }
            }

        };

        task.execute(imageUrl);
    }
}
