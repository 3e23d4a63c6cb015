/*
 * Lets a user photograph an order, keep the shots in the local database and upload them together.
 * Each camera launch writes to a file named from the OrderNo intent extra and a per-visit counter.
 * When the camera returns, the file is compressed off the main thread, re-encoded as JPEG and
 * stored with a timestamp, and the horizontal thumbnail strip is rebuilt from the database.
 * Tapping a thumbnail selects it for deletion by that timestamp. Submit uploads every stored image
 * of the order as one XML string in a background task, deletes the rows once the server accepts
 * them, and also starts SyncImagesService.
 */
package com.jaldedor.rcomobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldedor.rcomobile.common.ImageModel;
import com.jaldedor.rcomobile.common.RecyclerTouchListener;
import com.jaldedor.rcomobile.imagecompress.Compressor;
import com.jaldedor.rcomobile.services.SyncImagesService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CaptureMultiImg extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LogTAG = "CaptureMultipImg";
    /**
     * Folder under the public Pictures directory where captures are written; it ends in a slash so
     * a file name can be appended directly.
     */
    private final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "picFolder/";
    /**
     * Full path of the latest capture target; being static, it is shared by every instance of this
     * screen.
     */
    public static String CapturedImageFileName = null;
    /**
     * JPEG bytes of the latest stored capture, held statically rather than per instance.
     */
    public static byte[] bytOrderImage = null;
    /**
     * Starts at 0 for every visit to this screen, so a later visit to the same order reuses file
     * names such as <OrderNo>_1.jpg. A screen that Android rebuilds keeps its count.
     */
    public int count = 0;
    ImageView img_OrderImage, open_camera, delete;
    Button submit;
    private SQLiteDatabase db;
    private rcoMobileDBHelper mOpenHelper;
    RecyclerView imagelist;
    ImgViewAdapter adapter;
    String imagePath;

    File compressedImage,newfile;

    /**
     * Request code sent with the camera intent; onActivityResult processes a capture only when
     * this code comes back with RESULT_OK.
     */
    int TAKE_PHOTO_CODE = 0;
    /**
     * Timestamp of the selected or latest stored image, used as the key for deletion; "noval"
     * means nothing has been selected or stored yet on this screen.
     */
    String currentimg = "noval";
    /**
     * Set from the status of the tapped thumbnail's row.
     */
    int ImageID = 0;
    boolean check_permission = false;
    /**
     * Rows of the current order as read from the database; thumbnail positions index into this
     * list, so it is replaced together with the adapter each time.
     */
    ArrayList<ImageModel> imgList = null;
    ArrayList<ImageModel> imgList1 = null;

    Intent mServiceIntent;
    SyncImagesService syncImagesService;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture counter, so a camera result that arrives after Android rebuilds the
        // screen maps back to the same file name.
        if (savedInstanceState != null) {
            count = savedInstanceState.getInt("count");
        }

        setContentView(R.layout.captureimage);

        img_OrderImage = findViewById(R.id.img_OrderImage);
        open_camera = findViewById(R.id.open_camera);
        submit = findViewById(R.id.submit);
        delete = findViewById(R.id.delete);
        imagelist = findViewById(R.id.gv_imgs);

        // One helper and one writable database are opened here and shared by every handler below.
        mOpenHelper = new rcoMobileDBHelper(getApplicationContext());
        db = mOpenHelper.getWritableDatabase();



        open_camera.setOnClickListener(this);
        submit.setOnClickListener(this);
        delete.setOnClickListener(this);

        // Installs a VM policy that detects nothing, which lets the file Uri built in TakePictures
        // be handed to another app without the platform rejecting it.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        // Fills the strip and the preview before any thumbnail can be tapped.
        LoadImages();



        // A tap shows the chosen image full size and records its timestamp as the deletion key;
        // position must index the same list the adapter is showing.
        imagelist.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                imagelist, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    img_OrderImage.setImageBitmap(StringToBitMap(imgList.get(position).getimagePath()));
                    ImageID = imgList.get(position).getstatus();
                    currentimg = imgList.get(position).gettime();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


    }


    /**
     * Rebuilds the thumbnail strip from the order's database rows and shows row 0 in the large
     * preview, or a placeholder with the delete button hidden when there are none. A new adapter
     * is made on every call instead of updating the old one, and the reversed horizontal layout
     * places index 0 at the far end of the strip.
     */
    private void LoadImages() {
        try{
                imgList = new ArrayList<>();
                // The value from getimagePath is passed to StringToBitMap, so it is expected to be
                // Base64 image text like the BitMapToString_50 output stored on capture.
                imgList = mOpenHelper.getOrderRecords(db,getIntent().getStringExtra("OrderNo"));
                System.out.println("12334getOrderRecords: "+imgList.size());
                adapter = new ImgViewAdapter(this, imgList,"1");

                imagelist.setHasFixedSize(true);
                imagelist.setHorizontalScrollBarEnabled(true);
                imagelist.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true));
                imagelist.setItemAnimator(new DefaultItemAnimator());
                imagelist.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                if (imgList.size() > 0) {
                    delete.setVisibility(View.VISIBLE);
                    img_OrderImage.setImageBitmap(StringToBitMap(imgList.get(0).getimagePath()));
                } else {
                    delete.setVisibility(View.INVISIBLE);
                    img_OrderImage.setImageDrawable(getResources().getDrawable(R.drawable.rsz_gallery));
                }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With a connected network the upload task runs; without one the screen closes. The
            // sync service is started in both cases.
            case R.id.submit:
                SendDatatoServer();
                syncImagesService = new SyncImagesService();
                mServiceIntent = new Intent(this, syncImagesService.getClass());
                startService(mServiceIntent);
                break;
            case R.id.open_camera:
                TakePictures();
                break;
            // Removes the row whose timestamp matches the selected image and reloads the strip;
            // nothing is removed until a thumbnail has been tapped or a capture stored.
            case R.id.delete:
                try {
                if (currentimg != "noval") {
                    mOpenHelper.deleteimagefromlist(db, currentimg);
                    LoadImages();
                }
               } catch (Exception e) {
                    e.printStackTrace();
               }

                break;
        }
    }


    /**
     * Without any connected network the screen just closes and the images stay in the database.
     */
    private void SendDatatoServer() {
            if (isReallyConnectedToInternet(CaptureMultiImg.this)) {
                new AllImage_asyn().execute();
            }else{
                finish();
            }
        }

    /**
     * Prepares an empty file for the next shot and hands its Uri to a camera app, which writes the
     * full-size photo there. Example: OrderNo 1042 on the second shot of this visit gives
     * picFolder/1042_2.jpg. The counter is raised before the camera starts, so a cancelled shot
     * still uses up its number.
     */
    private void TakePictures() {

         try {
             File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picFolder");
             // The folder is created first because the camera app writes into the given path and
             // does not make missing directories.
             if (!f.exists()) {
                 f.mkdirs();

             }
             count++;

             CapturedImageFileName = null;
             CapturedImageFileName = dir + getIntent().getStringExtra("OrderNo") + "_" + count + ".jpg";
             newfile = new File(CapturedImageFileName);
             try {
                 newfile.createNewFile();
             } catch (IOException e) {
                 e.printStackTrace();
             }

             Uri outputFileUri = Uri.fromFile(newfile);
             final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
             cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
             boolean isIntentSafe = false;
             // Checks that some activity can handle the capture intent, since starting an intent
             // with no handler throws ActivityNotFoundException.
             final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(cameraIntent, 0);
             isIntentSafe = activities.size() > 0;
             if (isIntentSafe) {
                 startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
             } else {
                 Toast.makeText(this, "There is no working camera application in the phone. Please install Camera app.", Toast.LENGTH_LONG).show();
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
    }


    /**
     * Returns true as soon as any network the system reports is CONNECTED, and false when the
     * service or its list is unavailable. This reflects link state only, so it does not show that
     * the server can be reached.
     */
    public static boolean isReallyConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            try {
                    // newfile is null only when this instance never launched the camera (Android
                    // rebuilt the screen meanwhile); the name is rebuilt from the kept count.
                    if(newfile == null){
                        CapturedImageFileName = null;
                        CapturedImageFileName = dir + getIntent().getStringExtra("OrderNo") + "_" + count + ".jpg";
                        newfile = new File(CapturedImageFileName);
                    }
                        // The compressor writes a smaller copy of the photo on an IO thread; both
                        // callbacks run on the main thread, so they can touch the views directly.
                        Compressor.getDefault(this)
                                .compressToFileAsObservable(newfile)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<File>() {
                                    @Override
                                    public void call(File file) {
                                        compressedImage = file;
                                        img_OrderImage.setImageBitmap(BitmapFactory.decodeFile(compressedImage.getAbsolutePath()));

                                      Bitmap bMap = BitmapFactory.decodeFile(compressedImage.getAbsolutePath());
                                      imagePath = compressedImage.getAbsolutePath();
                                        System.out.println("bitmap1 value:" + bMap);
                                        System.out.println("compressedImage.getAbsolutePath()1 value:" + compressedImage.getAbsolutePath());
                                        System.out.println("compressedImage.length value:" + compressedImage.length());
                                        try {
                                            if (bMap != null) {
                                                Long tsLong = System.currentTimeMillis() / 1000;
                                                String ts = tsLong.toString();

                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                // Re-encodes the compressed image as JPEG at quality
                                                // 50; these bytes go into the row next to a Base64
                                                // text made from a second decode of the same file.
                                                bMap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                                                byte[] byte_img_data = baos.toByteArray();
                                                System.out.println("byte_img_data.length value:" + byte_img_data.length);
                                                System.out.println("byte_img_data value :" + byte_img_data);

                                                if (byte_img_data != null) {

                                                    bytOrderImage = byte_img_data;
                                                    System.out.println("bytOrderImage value:" + bytOrderImage);

                                                    Time today = new Time(Time.getCurrentTimezone());
                                                    today.setToNow();


                                                    // Local time at one-second precision; it is stored
                                                    // with the row and becomes currentimg, the key the
                                                    // delete button uses.
                                                    String CreatedTimeStamp = today.format("%Y-%m-%d %H:%M:%S");
                                                    // Stores the order number, the count that named this
                                                    // capture's file, the Base64 image text, the JPEG
                                                    // bytes and the timestamp as one row.
                                                    mOpenHelper.InsertIntoOrderImg(db, getIntent().getStringExtra("OrderNo"), count,
                                                            BitMapToString_50(BitmapFactory.decodeFile(compressedImage.getAbsolutePath())), byte_img_data, 5, CreatedTimeStamp);
                                                    System.out.println("12334GetOrderImgCount: " + mOpenHelper.GetOrderImgCount(db, getIntent().getStringExtra("OrderNo")));
                                                    currentimg = CreatedTimeStamp;
                                                    // Reloads the strip the same way LoadImages does and
                                                    // shows row 0 in the preview, so the view matches
                                                    // the database after the insert.
                                                    imgList = new ArrayList<>();
                                                    imgList = mOpenHelper.getOrderRecords(db, getIntent().getStringExtra("OrderNo"));
                                                    System.out.println("12334getOrderRecords: " + imgList.size());
                                                    adapter = new ImgViewAdapter(CaptureMultiImg.this, imgList, "1");

                                                    imagelist.setHasFixedSize(true);
                                                    imagelist.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, true));
                                                    imagelist.setItemAnimator(new DefaultItemAnimator());
                                                    imagelist.setAdapter(adapter);
                                                    adapter.notifyDataSetChanged();

                                                    if (imgList.size() > 0) {
                                                        delete.setVisibility(View.VISIBLE);
                                                        img_OrderImage.setImageBitmap(StringToBitMap(imgList.get(0).getimagePath()));
                                                    } else {
                                                        delete.setVisibility(View.INVISIBLE);
                                                    }

                                                }
                                            }
                                        } catch (Exception e) {
                                            // A failure while storing is only logged; no row is
                                            // written and the strip keeps its old state.
                                            Log.v(LogTAG, e.getMessage());
                                        }


                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // If compression fails nothing is stored for this shot;
                                        // the raw file stays on disk.
                                        Log.v(LogTAG,"Error: Unable to convert the captured image into byte");
                                    }
                                });
            } catch (Exception ex) {
                Log.v(LogTAG,"Crash on Capture Photo: "+ex.getMessage());
            }
        }
    }

    /**
     * Saves the counter so onCreate can restore it if Android destroys the screen while the camera
     * app is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("count", count);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        System.out.println("requestcodevalue: " + requestCode);

    }

    /**
     * Encodes losslessly as PNG, then as Base64 with the DEFAULT flag, which inserts line breaks
     * into the text.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return temp;
    }

    /**
     * Same as BitMapToString but with JPEG at quality 50, which is the form stored with each
     * capture.
     */
    public String BitMapToString_50(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return temp;
    }

    /**
     * Returns null when decoding fails, and decodeByteArray also gives null for bytes that are no
     * recognised image; callers pass the result straight to setImageBitmap.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Shows a progress dialog, which a touch outside it cannot close, while SyncImages runs on a
     * background thread, then decides from its result whether the screen closes.
     */
    private class AllImage_asyn extends AsyncTask {
        ProgressDialog mProgDailog;
        String result;
        int i = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgDailog = new ProgressDialog(CaptureMultiImg.this);
            mProgDailog.setMessage(getResources().getString(R.string.processing));
            mProgDailog.setCancelable(true);
            mProgDailog.setCanceledOnTouchOutside(false);
            mProgDailog.show();


        }

        @Override
        protected Object doInBackground(Object[] objects) {

            result = SyncImages();

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);


            try {
                if (mProgDailog != null) {

                    this.mProgDailog.dismiss();
                    // NO_IMG keeps the screen open with a prompt; SUCCESS and WAIT both finish it,
                    // so after a failed upload the rows stay in the database for a later attempt.
                    if (o.toString().equalsIgnoreCase("NO_IMG")) {
                        Toast.makeText(CaptureMultiImg.this, "Please capture image before submit order", Toast.LENGTH_LONG).show();
                    } else {
                        finish();
                    }

                }
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    /**
     * Returns "SUCCESS" after an accepted upload, "NO_IMG" when this order has no stored image,
     * and "WAIT" otherwise, including on any exception.
     */
    private String SyncImages() {
        String val = "WAIT";
        System.out.print("SISval started");
        try {
            rcoWSSync ws2 = new rcoWSSync();

            System.out.print("SISval imaegcount" + mOpenHelper.GetOrderImgCount(db));
            if (mOpenHelper.GetOrderImgCount(db, getIntent().getStringExtra("OrderNo")) > 0) {

                rcoMobileApp app = (rcoMobileApp) getApplicationContext();

                String driver = app.getDriverNo();

                SharedPreferences appPrefs = getSharedPreferences("com.jaldedor.rcomobile_preferences", Context.MODE_PRIVATE);

                // Falls back to a single space when no device id has been saved.
                String deviceID = appPrefs.getString("CCDeviceID", " ");

                String address = appPrefs.getString("CCServerURL", getResources().getString(R.string.DefaultCCServerURL)).replace("http:", "").replace("https:", "").replace("/", "");
                Boolean useSSL = appPrefs.getBoolean("useSSL", true);
               

                if (useSSL) {
                    address = "https://" + address;
                } else {
                    address = "http://" + address;
                }

                             // The helper builds one XML string for all of this order's images; an
                             // empty string skips the call and the result stays WAIT.
                             String orderImagexmlAsString = mOpenHelper.GetImgXMLAsString(db,getIntent().getStringExtra("OrderNo"));
                System.out.print("XML imagexlm" + orderImagexmlAsString);

                System.out.println("rrSISval orderImageXmlDriver:" + driver + "Deviceid:" + deviceID + "Address:" + address);
                if (!TextUtils.isEmpty(orderImagexmlAsString)) {
                    String OrderImageResp = ws2.OrderImagesAsStringFromMobile(driver, deviceID, orderImagexmlAsString, address);

                    System.out.println("SISval response" + OrderImageResp);

                    // Any reply that contains SUCCESS counts as accepted, and only then are the
                    // order's rows deleted.
                    if (OrderImageResp.contains("SUCCESS")) {
                        boolean val_del = mOpenHelper.deleteRecord(db, getIntent().getStringExtra("OrderNo"));
                        System.out.println("Value deleted from db" + String.valueOf(val_del));
                        System.out.print("SISval imaegcount" + mOpenHelper.GetOrderImgCount(db));
                        val = "SUCCESS";
                    }
                }
            } else {
                val = "NO_IMG";

            }


        }catch(Exception ex){
            ex.printStackTrace();
        }

        return val;
    }

    /**
     * Empty on purpose: the back button does nothing, so this screen closes itself only through
     * the finish calls reached from submit.
     */
    @Override
    public void onBackPressed() {

    }
}
