/*
 * Collects up to five receipt photos for one order in a grid, uploads each one, then submits the
 * uploaded image URLs with the order and company ids. Photos come from the camera, the album
 * picker or the launching Intent. Camera shots are compressed and album picks are downscaled, both
 * into mFileDir, before being added to listData. Uploads run one at a time, each started from the
 * previous reply, with listPic and fileIndex as the queue. listData is shared with the adapter and
 * holds one map per grid cell, where an empty map is the trailing add cell. init must run before
 * register, and register sets mFileDir before any photo is handled.
 */
package com.garrevan.driver.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.driver.R;
import com.garrevan.driver.adapter.OrderPhotoAdapter;
import com.garrevan.driver.base.BaseActivity;
import com.garrevan.driver.http.DefaultHttpUtils;
import com.garrevan.driver.model.Constant;
import com.garrevan.driver.model.HttpResult;
import com.garrevan.driver.model.ICallBack;
import com.garrevan.driver.myinterface.IDialogListener;
import com.garrevan.driver.myinterface.IInterface;
import com.garrevan.driver.service.UserService;
import com.garrevan.driver.utils.FileUtil;
import com.garrevan.driver.utils.ImageUtil;
import com.garrevan.driver.utils.JsonUtil;
import com.garrevan.driver.utils.MapUtils;
import com.garrevan.driver.utils.Utils;
import com.garrevan.driver.view.BasePopupView;
import com.wang.avi.AVLoadingIndicatorView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;
import com.zxy.tiny.core.FileKit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 车货回单
 */
public class OrderPhotoActivity extends BaseActivity {

    private AVLoadingIndicatorView loadingIndicatorView; //进度条
    private TextView tvSure; //确认
    private GridView gvPic; //图片

    private Activity activity; //上下文
    private String mFileDir; //文件路径
    private String mFile; //文件名
    /**
     * Grid slots read by the adapter. Keys are localFile, uploadFile, isUpload ("D" while
     * uploading, "Y" when done, "N" on failure) and isNetWorkPic ("Y" for photos already on the
     * server). At most PHOTO_COUNT entries.
     */
    private List<Map<String, String>> listData; //物理地址及返回图片路径
    /**
     * Upload queue of local paths; dealPic rewrites each entry to its saved copy so uploadImage
     * can find the matching slot.
     */
    private List<String> listPic;
    private BasePopupView basePopView;  //pop弹窗
    /**
     * Path of the most recent album picture saved by dealPic.
     */
    private String imgPath = "";
    private String orderId = ""; //订单id
    private String companyId = ""; //公司id
    /**
     * Position in listPic of the upload in flight; reset to 0 when the chain ends.
     */
    private int fileIndex = 0;

    private OrderPhotoAdapter adapter;

    /**
     * Maximum number of grid slots. When all five hold photos the add cell is gone, so five photos
     * is the limit.
     */
    public static final int PHOTO_COUNT = 5;

    //拍照
    private static final int TAKE_PHOTO_RESULT = 10001;
    //相册
    private static final int SELECT_PHOTO_RESULT = 10002;
    //查看图片
    private static final int LOOK_PHOTO_RESULT = 10003;

    //回单图片名称
    private static final String RECEIPT_PIC_PATH = "the_order_pic_%s.jpg";

    /**
     * init must come first because register uses the views, lists and popup that init creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_photo);
        init();
        register();
    }

    /**
     * tvTitle and ivReturn are inherited from BaseActivity; this only fills fields and does not
     * touch listData contents.
     */
    protected void init() {
        activity = this;
        tvTitle.setText(this.getResources().getString(R.string.order_photo));

        gvPic = (GridView) findViewById(R.id.order_photo_gv_pic);
        tvSure = (TextView) findViewById(R.id.order_photo_btn_sure);

        loadingIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.order_photo_progress_dialog);
        basePopView = new BasePopupView(activity);
        listPic = new ArrayList<>();
        listData = new ArrayList<>();
    }

    /**
     * Wires the listeners, builds the grid with one add cell, and then loads any photos passed in
     * the Intent.
     */
    private void register() {
        //创建文件路径
        mFileDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + this.getPackageName() + "/files/uploadPhoto";
        //文件名
        mFile = String.format(RECEIPT_PIC_PATH, UserService.getUser(this).getUserId());

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If any slot is still "D", the driver confirms before submitting. Slots that are
                // not yet uploaded carry no uploadFile, so orderUpload leaves them out.
                if (hasUploadingImg()) {
                    basePopView.showPopupWindow("", "", "有照片正在上传，未上传成功的照片无法显示，确定直接回单？",
                            "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                                @Override
                                public void sureListener() {
                                    orderUpload();
                                }
                            });
                } else {
                    orderUpload();
                }

            }
        });
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any slot with a localFile, uploaded or not, triggers the exit confirmation.
                if (hasUnUploadImg()) {
                    basePopView.showPopupWindow("", "", "未上传回单，确定退出？",
                            "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                                @Override
                                public void sureListener() {
                                    finish();
                                }
                            });

                } else {
                    finish();
                }
            }
        });

        WindowManager manager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // Cell width is a third of the screen width minus a 20dp margin. For example, on a
        // 1080-pixel-wide screen where dpToPx(20) gives 60, each cell is (1080 - 60) / 3 = 340
        // pixels.
        int width = (outMetrics.widthPixels - Utils.dpToPx(20, activity)) / 3;

        // The single empty map is the add cell the driver taps to add a photo.
        listData.add(new HashMap<String, String>());

        adapter = new OrderPhotoAdapter(activity, width, listData, new IInterface() {
            @Override
            public void iListener(int position) {
                // The adapter reports a delete tap by position, and the slot is removed in
                // deletePhoto.
                deletePhoto(position);
            }
        });
        gvPic.setAdapter(adapter);

        gvPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> mapItem = adapter.getItem(position);
                String localFile = MapUtils.getString(mapItem, "localFile");
                String uploadFile = MapUtils.getString(mapItem, "uploadFile");
                String isNetWorkPic = MapUtils.getString(mapItem, "isNetWorkPic");
                String isUpload = MapUtils.getString(mapItem, "isUpload");

                // Tapping a failed photo retries its upload instead of opening it.
                if ("N".equals(isUpload)) {
                    uploadImage(localFile);
                } else {

                    String filePath = "";
                    if (!Utils.isNull(localFile)) {
                        filePath = localFile;
                    } else {
                        filePath = uploadFile;
                    }

                    // A full list has no guaranteed add cell, so an empty last slot is detected by
                    // its contents. Otherwise the add cell is always the last grid position.
                    if (listData.size() == PHOTO_COUNT) {
                        if (Utils.isNull(filePath) && Utils.isNull(uploadFile)) {
                            showPop();
                        } else {
                            showPicturePop(filePath, isNetWorkPic, position);
                        }
                    } else {
                        if (position == gvPic.getCount() - 1) {
                            showPop();
                        } else {
                            showPicturePop(filePath, isNetWorkPic, position);
                        }
                    }
                }
            }
        });

        // Submit stays disabled until an upload reply enables it in uploadImage.
        tvSure.setBackgroundColor(getResources().getColor(R.color.grey_999999));
        tvSure.setEnabled(false);

        orderId = this.getIntent().getStringExtra("orderId");
        companyId = this.getIntent().getStringExtra("companyID");
        String photoType = this.getIntent().getStringExtra("photoType");

        // Camera path: picPath is parsed as a Uri and goes through the same compression as an
        // in-screen capture.
        if ("tack".equals(photoType)) {
            String pic = this.getIntent().getStringExtra("picPath");
            startPhotoZoom(Uri.parse(pic));
        } else if ("select".equals(photoType)) {
            // Album path: picked paths arrive as a JSON list and are processed like a picker
            // result.
            String pics = this.getIntent().getStringExtra("listPic");
            List<String> listPics = JsonUtil.json2List(pics);
            if (listPics.size() > 0) {
                listPic.addAll(listPics);
                dealPic();
            }
        } else {
            // Otherwise opPic holds comma-separated server image URLs. For example "a,b" yields
            // the slots [a, b, add cell], all marked uploaded and from the network.
            String opPics = this.getIntent().getStringExtra("opPic");
            if (opPics.length() > 0) {
                String[] strPics = opPics.split(",");
                for (String pic : strPics) {
                    Map<String, String> mapItem = new HashMap<>();
                    mapItem.put("uploadFile", pic);
                    mapItem.put("isUpload", "Y");
                    mapItem.put("isNetWorkPic", "Y");

                    // A full list overwrites the add cell with the photo, and submit is hidden.
                    if (listData.size() == PHOTO_COUNT) {
                        listData.set(listData.size() - 1, mapItem);
                        tvSure.setVisibility(View.GONE);
                    } else {
                        listData.remove(listData.size() - 1);
                        listData.add(mapItem);
                        listData.add(new HashMap<String, String>());
                    }
                }
                // Network photos have no localFile, so a list made only of them keeps submit
                // disabled.
                if (!hasUnUploadImg()) {
                    tvSure.setBackgroundColor(getResources().getColor(R.color.grey_999999));
                    tvSure.setEnabled(false);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the file as Base64 with the user token, then writes the reply into the slot that holds
     * filePath and moves on to the next queued file.
     */
    public void uploadImage(final String filePath) {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", UserService.getUser(activity).getToken());
        map.put("imgname", "iDCard");
        map.put("img", Utils.imageToBase64(filePath));
        DefaultHttpUtils.upPicPostByStream(this, Constant.UPLOAD_PIC, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                // Submit is enabled on every reply, success or failure, once the button has been
                // pressed or a photo added.
                tvSure.setBackgroundColor(getResources().getColor(R.color.login_blue));
                tvSure.setEnabled(true);
                // The result goes to the slot that holds this file, looked up when the reply
                // arrives: deleting a photo while an upload is in flight moves the slots, and a
                // deleted photo's result goes to no slot. fileIndex is the position in listPic
                // being uploaded.
                Map<String, String> mapItem = new HashMap<>();
                for (Map<String, String> slot : listData) {
                    // The "Y" check skips an earlier slot that holds the same file and has already
                    // finished uploading.
                    if (filePath.equals(slot.get("localFile")) && !"Y".equals(slot.get("isUpload"))) {
                        mapItem = slot;
                        break;
                    }
                }
                // A null result is treated as a network failure. The slot becomes "N", so a tap
                // retries it.
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        String url = (String) result.getRsObj();
                        mapItem.put("uploadFile", url);
                        mapItem.put("isUpload", "Y");
                    } else {
                        mapItem.put("isUpload", "N");
                    }
                    Utils.toast(activity, result.getInfo());
                } else {
                    mapItem.put("isUpload", "N");
                    Utils.toast(activity, "图片上传失败,请检查网络并重试");
                }

                adapter.notifyDataSetChanged();
                // Uploads in a batch run one after another, each started from the previous reply.
                // For example, three album picks upload fileIndex 0, 1 and 2, each into the slot
                // holding its file; the counter and listPic are then reset.
                if (listPic.size() > fileIndex + 1) {
                    fileIndex++;
                    uploadImage(listPic.get(fileIndex));
                } else {
                    fileIndex = 0;
                    listPic = new ArrayList<>();
                }
            }
        });

    }

    /**
     * Disables submit and shows the spinner until the reply arrives, which prevents a double
     * submission.
     */
    private void orderUpload() {
        loadingIndicatorView.setVisibility(View.VISIBLE);
        tvSure.setEnabled(false);
        String pics = "";
        for (Map<String, String> mapItem : listData) {
            String uploadFile = MapUtils.getString(mapItem, "uploadFile");
            String isNetWorkPic = MapUtils.getString(mapItem, "isNetWorkPic");
            // Only photos uploaded in this screen are sent; network photos and slots without a URL
            // are skipped. For example, two uploads give "u1,u2," and the trailing comma is
            // trimmed to "u1,u2".
            if (!Utils.isNull(uploadFile) && !"Y".equals(isNetWorkPic)) {
                pics += uploadFile + ",";
            }
        }
        if (pics.length() > 0) {
            pics = pics.substring(0, pics.length() - 1);
        }

        Map<String, String> map = new HashMap<>();
        map.put("driver_id", UserService.getUser(activity).getUserId());
        map.put("driver_name", UserService.getUser(activity).getUserName());
        map.put("driver_mobile", UserService.getUser(activity).getTel());
        map.put("op_content", "");
        map.put("company_id", companyId);
        map.put("order_id", orderId);
        map.put("op_pics", pics);
        // On success the screen closes. Any other reply leaves the photos in place so the driver
        // can retry.
        DefaultHttpUtils.executePostByStream(activity, Constant.ORDER_UPLOAD, map, new ICallBack() {
            @Override
            public void execute(HttpResult result) {
                loadingIndicatorView.setVisibility(View.GONE);
                tvSure.setEnabled(true);
                // With a null result only the spinner and the button are restored, and no message
                // is shown.
                if (result != null) {
                    if (Constant.I_SESSFUL.equals(result.getResult())) {
                        Utils.myToast(activity, "回单上传成功",
                                getResources().getDrawable(R.mipmap.prompt_icon_success));
                        finish();
                    } else if (Constant.I_FAULAIE.equals(result.getResult())) {
                        Utils.myToast(activity, result.getInfo(),
                                getResources().getDrawable(R.mipmap.prompt_icon_wrong));
                    } else {
                        Utils.myToast(activity, "回单上传失败",
                                getResources().getDrawable(R.mipmap.prompt_icon_wrong));
                    }

                }
            }
        });
    }

    /**
     * 弹窗 拍照 选自相册 取消
     */
    private void showPop() {
        // Builds a full-screen chooser for camera, album or cancel. Each choice dismisses it after
        // acting.
        Utils.hideSoftWindow(activity);
        View mView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_tack_photo, null, true);
        final PopupWindow popupWindow = new PopupWindow(mView, ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView tvTackPhoto = (TextView) mView.findViewById(R.id.head_img_tv_take_photo);
        TextView tvSelectPhoto = (TextView) mView.findViewById(R.id.head_img_tv_select_photo);
        TextView tvCancel = (TextView) mView.findViewById(R.id.head_img_tv_cancel);
        if (!popupWindow.isShowing()) {
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
        tvTackPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tackPhoto();
                popupWindow.dismiss();
            }
        });
        tvSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
                popupWindow.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 显示图片
     *
     * @param imgPath
     */
    private void showPicturePop(String imgPath, String isNetWorkPic, int index) {
        // Opens the viewer with the whole list as JSON and the tapped index. A RESULT_OK reply
        // brings back the index to delete.
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("imgPath", imgPath);
        intent.putExtra("index", index);
        intent.putExtra("isNetWorkPic", isNetWorkPic);
        intent.putExtra("pics", JsonUtil.beanToJson(listData));
        startActivityForResult(intent, LOOK_PHOTO_RESULT);
    }

    /**
     * 拍照
     */
    private void tackPhoto() {
        // A fresh name per capture keeps earlier shots from being overwritten. It also lets the
        // fallback in onActivityResult read this exact file.
        mFile = UserService.getUser(activity).getUserId() + System.currentTimeMillis() + ".jpg";
        File dirFile = new File(mFileDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size picture to this file, read later by startPhotoZoom.
        intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFileDir, mFile)));
        startActivityForResult(intentTakePhoto, TAKE_PHOTO_RESULT);
    }

    /**
     * 选择相册
     */
    private void selectPhoto() {

        // Allows only as many picks as free slots. For example, listData of [p1, p2, add] gives
        // count 2, so 3 more may be chosen. One photo plus the add cell in a full list gives 1.
        int count = listData.size() - 1;
        int tackCount = 0;
        if (count < PHOTO_COUNT) {
            tackCount = PHOTO_COUNT - count;
        }

        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra("show_camera", false);
        // 最大图片选择数量
        intent.putExtra("max_select_count", tackCount);
        // 图片选择模式（多选）
        intent.putExtra("select_count_mode", 1);
        // 默认选择
        ArrayList<String> list = new ArrayList<String>();
        intent.putStringArrayListExtra("default_list", list);
        startActivityForResult(intent, SELECT_PHOTO_RESULT);
    }

    /**
     * 压缩照片
     */
    private void startPhotoZoom(Uri uri) {
        try {
            Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
            // The compressed copy gets a timestamped name in mFileDir, separate from the raw
            // camera file.
            options.isKeepSampling = true;
            options.outfile = mFileDir + "/" + System.currentTimeMillis() + ".jpg";
            Tiny.getInstance().source(uri).asFile().withOptions(options)
                    .compress(new FileCallback() {
                        @Override
                        public void callback(boolean isSuccess, String outfile) {
                            if (isSuccess) {
                                // After compression the raw capture is deleted, and only the
                                // compressed outfile is kept in the slot.
                                File file = new File(mFileDir, mFile);
                                if (file.exists()) {
                                    file.delete();
                                }
                                Map<String, String> mapItem = new HashMap<String, String>();
                                mapItem.put("localFile", outfile);
                                // "D" marks the slot as uploading, which hasUploadingImg checks
                                // before submitting.
                                mapItem.put("isUpload", "D");
                                // When the list is full, the add cell is replaced so the count
                                // never goes past PHOTO_COUNT.
                                if (listData.size() == PHOTO_COUNT) {
                                    // listPic is empty here, so the chain stops after this one
                                    // file.
                                    listData.set(listData.size() - 1, mapItem);
                                } else {
                                    listData.remove(listData.size() - 1);
                                    listData.add(mapItem);
                                    listData.add(new HashMap<String, String>());
                                }
                                adapter.notifyDataSetChanged();
                                // A single upload starts with fileIndex at 0 and an empty listPic,
                                // so no further file follows.
                                uploadImage(outfile);
                            } else {
                                // A failed compression adds no slot, and the grid stays as it was.
                                Utils.toast(activity, "图片获取失败，请重试");
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理相册
     */
    private void dealPic() {
        // Each picked file is downscaled through ImageUtil.rarBitmap with 960 and saved under
        // mFileDir. Each saved copy gets a "D" slot, and then the upload chain starts.
        try {
            for (int i = 0; i < listPic.size(); i++) {
                String picPath = listPic.get(i);
                Uri uri = Uri.fromFile(new File(picPath));
                String imgName = System.currentTimeMillis() + ".jpg";
                imgPath = mFileDir + "/" + imgName;
                Bitmap bm = ImageUtil.rarBitmap(getContentResolver(), uri, picPath, 960);
                // A slot is added only when the save succeeds.
                if (ImageUtil.saveFile(imgPath, bm)) {
                    Map<String, String> mapItem = new HashMap<String, String>();
                    mapItem.put("localFile", imgPath);
                    mapItem.put("isUpload", "D");
                    if (listData.size() == PHOTO_COUNT) {
                        listData.set(listData.size() - 1, mapItem);
                    } else {
                        listData.remove(listData.size() - 1);
                        listData.add(mapItem);
                        listData.add(new HashMap<String, String>());
                    }
                    // Replacing the entry with the saved copy's path matters, because uploadImage
                    // matches slots by localFile against the queued path.
                    listPic.set(i, imgPath);
                    if (bm != null) {
                        // The bitmap is freed after saving so that several large picks do not pile
                        // up in memory.
                        bm.recycle();
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // Starts the chain at index 0, and each upload reply advances fileIndex.
            if (listPic.size() > 0) {
                uploadImage(listPic.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void deletePhoto(int index) {
        if (listData.size() == PHOTO_COUNT) {
            // When the list is full and the last slot holds a photo, local or from the server, there
            // is no add cell. Removing a photo re-appends one so the add cell comes back. If the
            // last slot is already the empty add cell, a plain removal is enough.
            if (!adapter.getItem(PHOTO_COUNT - 1).isEmpty()) {
                listData.remove(index);
                listData.add(new HashMap<String, String>());
            } else {
                listData.remove(index);
            }
        } else {
            listData.remove(index);
        }

        // Once no local photo remains, submit is disabled again.
        if (!hasUnUploadImg()) {
            tvSure.setBackgroundColor(getResources().getColor(R.color.grey_999999));
            tvSure.setEnabled(false);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * True if any slot holds a local file, whatever its upload state. A local photo keeps this
     * true even after its upload succeeds.
     */
    private boolean hasUnUploadImg() {
        boolean result = false;
        for (Map<String, String> map : listData) {
            String filePath = MapUtils.getString(map, "localFile");
            if (!Utils.isNull(filePath)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only for "D" slots. Failed "N" slots do not count as uploading.
     */
    private boolean hasUploadingImg() {
        boolean result = false;
        for (Map<String, String> map : listData) {
            String isUpload = MapUtils.getString(map, "isUpload");
            if ("D".equals(isUpload)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_RESULT && resultCode == RESULT_OK) {
            // The picture is read from the returned Uri when the camera app supplies one.
            if (data != null && data.getData() != null) {
                startPhotoZoom(data.getData());
            } else {
                // Some camera apps return a null Intent, or one without a Uri, when EXTRA_OUTPUT is
                // set. In that case the picture is read from the path passed in tackPhoto.
                if (!Utils.isNull(mFile)) {
                    Uri uri = Uri.fromFile(new File(mFileDir, mFile));
                    if (uri != null) {
                        startPhotoZoom(uri);
                    }
                }
            }
        } else if (requestCode == SELECT_PHOTO_RESULT && resultCode == RESULT_OK) {
            // The picker's selection becomes the new upload queue, replacing any earlier listPic.
            listPic = data.getStringArrayListExtra("select_result");
            dealPic();
        } else if (requestCode == LOOK_PHOTO_RESULT && resultCode == RESULT_OK) {
            // The viewer returns the index of the photo to delete, and 0 is used if the extra is
            // missing.
            deletePhoto(data.getIntExtra("index", 0));
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With local photos present, the dialog is shown and the key is consumed without
            // calling super. The screen then closes only through the dialog.
            if (hasUnUploadImg()) {
                basePopView.showPopupWindow("", "", "未上传回单，确定退出？",
                        "确定", "取消", getResources().getDrawable(R.mipmap.window_icon_help), new IDialogListener() {
                            @Override
                            public void sureListener() {
                                finish();
                            }
                        });
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Deletes the upload folder and the compression library's default output folder, so no
        // local copies outlive the screen.
        super.onDestroy();
        FileUtil.deleteFile(new File(mFileDir));
        FileUtil.deleteFile(FileKit.getDefaultFileCompressDirectory());
    }
}
