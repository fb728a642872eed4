/*
 * Wraps the Alibaba Cloud OSS Android client for asynchronous upload, download, delete, prefix
 * delete and copy of objects, reporting each outcome through OssCallBack. Every object operation
 * first fetches the client from the application object into the shared static field, and fails
 * early through the callback when that client is null. SDK completion callbacks are turned into
 * either a success call or a Chinese user-facing message, and both are posted to the main looper
 * by the two private send helpers. deleteObjectByPath combines a prefix listing with deleteObject
 * and blocks its caller until the listing finishes.
 */
package com.smart.android.smartcolor.modules;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.util.LogUtils;
import com.smart.android.smartcolor.MyApp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OssObj {

    /**
     * Reassigned from MyApp.getOssClient() at the start of every operation, so it holds whatever
     * client the most recent call fetched, not one set up once here.
     */
    private static OSSClient oss;
    /**
     * volatile makes the fully constructed instance visible to other threads once the
     * double-checked lock in getInstance publishes it.
     */
    private static volatile OssObj ossObj = null;

    private OssObj (){}

    /**
     * The unsynchronized null test keeps later calls lock-free, and the second test inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static OssObj getInstance(){
        if(ossObj == null){
            synchronized (OssObj.class) {//等待中途可能会有其他实例创建
                if(ossObj == null) {
                    ossObj = new OssObj();
                }
            }
        }
        return ossObj;
    }

    /**
     * Both methods are always invoked on the main looper. onSuccess gets null for upload, delete
     * and copy, and for download it gets the stream already read to its end and closed.
     */
    public interface OssCallBack{
        void onSuccess(InputStream inputStream);
        void onFailure(String result);
    }


    /**
    *异步上传OSS文件 uploadData OssCallBack
    * @param mcallback 上传文件回调
    */
    public void uploadObjecctAsync(String bucket, String objectKey, byte[] data, String contextType, final OssCallBack mcallback){
        //获取OSSClient
        oss = ((MyApp)MyApp.getInstance()).getOssClient();
        // With no client, no request is built and the failure is posted; because it is posted, the
        // callback runs after this method returns, even when called on the main thread.
        if(oss == null){
            sendFailedStringCallback("连接阿里云服务器发生错误，请重试一次",mcallback);
            return;
        }
        PutObjectRequest put = new PutObjectRequest(bucket,objectKey,data);
        //设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

            }
        });

        // The caller's contextType string is sent as the object's Content-Type; getFileCOntentType
        // is not consulted here.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contextType);
        put.setMetadata(metadata);

        // asyncPutObject returns at once; one of the two methods below reports completion later,
        // and each forwards to the main looper through the send helpers.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                sendSuccessResultCallback(null, mcallback);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Both branches set the same network message, so the caller cannot tell a client
                // error from a service error; if neither exception is set, the empty string is
                // sent.
                String errmsg = "";
                //请求异常
                if(clientException != null){
                    errmsg = "本地网络异常，请检查网络";
                    // 本地异常如网络异常等
                    LogUtils.eTag("hhhhh","clientExcepion: "+clientException);
                }
                if(serviceException != null){
                    // 服务异常
                    LogUtils.eTag("hhhhh","clientExcepion: "+serviceException.getRawMessage());
                    errmsg = "本地网络异常，请检查网络";
                }
                sendFailedStringCallback(errmsg, mcallback);
            }
        });

    }

    /**
     * 从OSS中下载文件
     * @param bucket
     * @param key
     * @param localfile
     * @param mcallback
     */
    public void downloadObjectAsync(String bucket, String key, final String localfile, final OssCallBack mcallback){
        oss = ((MyApp)MyApp.getInstance()).getOssClient();
        if(oss == null){
            sendFailedStringCallback("连接阿里云服务器发生错误，请重试一次",mcallback);
            return;
        }
        //构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(bucket,key);
        //设置进度回调
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {

            }
        });

        // The whole body is written to disk inside this SDK callback before anything is posted, so
        // the caller hears of success only once the file is complete.
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                //获取字节流
                InputStream inputStream = result.getObjectContent();
                // The body is copied to localfile in 1024-byte chunks. An IOException is
                // printed and reported to the caller through onFailure.
                byte[] buffer = new byte[1024];
                int len;
                // Both resources are closed on exit, output first, whether the copy finishes or
                // throws; FileOutputStream creates or truncates localfile before the first write.
                try (inputStream;
                     OutputStream outputStream = new FileOutputStream(localfile)) {
                    while ((len = inputStream.read(buffer)) != -1){
                        // 处理下载的数据
                        outputStream.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // A failure mid-copy can leave a partial file at localfile; the return keeps
                    // the success callback from also being posted.
                    e.printStackTrace();
                    sendFailedStringCallback("本地网络异常，请检查网络", mcallback);
                    return;
                }
                // The stream handed back has already been drained and closed by the block above,
                // so it yields no data.
                sendSuccessResultCallback(inputStream, mcallback);
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String errmsg = "";
                if (clientException != null) {
                    // 客户端异常，比如网络异常等
                    errmsg = "本地网络异常，请检查网络";
                }
                if (serviceException != null) {
                    // 服务端异常
                    errmsg = "本地网络异常，请检查网络";
                }
                sendFailedStringCallback(errmsg, mcallback);
            }
        });

    }

    /**
     * Deletes one exact key; success carries null, as for upload and copy.
     */
    public void deleteObject(String bucket, String key, final OssCallBack mcallback){
        oss = ((MyApp)MyApp.getInstance()).getOssClient();
        if(oss == null){
            sendFailedStringCallback("连接阿里云服务器发生错误，请重试一次",mcallback);
            return;
        }
        DeleteObjectRequest delete = new DeleteObjectRequest(bucket,key);

        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                sendSuccessResultCallback(null, mcallback);
            }

            // Each non-null exception posts its own failure, so one carrying both exceptions
            // reaches the caller's onFailure twice and one carrying neither reaches no callback.
            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                String errmsg;
                if (clientException != null) {
                    // 客户端异常，比如网络异常等
                    errmsg = "本地网络异常，请检查网络";
                    sendFailedStringCallback(errmsg, mcallback);
                }
                if (serviceException != null) {
                    // 服务端异常
                    errmsg = "本地网络异常，请检查网络";
                    sendFailedStringCallback(errmsg, mcallback);
                }

            }
        });
    }


    /**
     * Deletes every object whose key starts with path, then the object named exactly path, and
     * reports only that last deletion to the caller.
     */
    public void deleteObjectByPath(String bucket, final String path, final OssCallBack mcallback){
        oss = ((MyApp)MyApp.getInstance()).getOssClient();
        if(oss == null) {
            sendFailedStringCallback("连接阿里云服务器发生错误，请重试一次",mcallback);
            return;
        }
        // When Utility.isObjectNull flags path or bucket, success is reported without any request
        // being made.
        if(Utility.isObjectNull(path) || Utility.isObjectNull(bucket)){
            sendSuccessResultCallback(null, mcallback);
            return;
        }
        final ListObjectsRequest listObjects = new ListObjectsRequest(bucket);
        listObjects.setPrefix(path);
        // onFailure is empty, so a failed listing is ignored and the method still goes on to
        // delete path itself.
        OSSAsyncTask task = oss.asyncListObjects(listObjects, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                // Each listed key gets its own asynchronous deleteObject whose outcome is
                // discarded; none of these deletions is awaited, so they may still be running when
                // the caller is told the result.
                for(int i = 0; i < result.getObjectSummaries().size(); ++i){
                    deleteObject(bucket, result.getObjectSummaries().get(i).getKey(), new OssCallBack() {
                        @Override
                        public void onSuccess(InputStream inputStream) {

                        }

                        @Override
                        public void onFailure(String result) {

                        }
                    });

                }
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
            }
        });
         // Blocks the calling thread until the listing task finishes, so calling this method on
         // the main thread stalls it for that network round trip.
         task.waitUntilFinished();
        // The caller's callback is tied only to this final delete of the exact key path, and the
        // stream it forwards is the null that deleteObject supplies.
        deleteObject(bucket, path, new OssCallBack() {
            @Override
            public void onSuccess(InputStream inputStream) {
                sendSuccessResultCallback(inputStream, mcallback);
            }

            @Override
            public void onFailure(String result) {
                sendFailedStringCallback(result, mcallback);
            }
        });
    }


    public void copyObject(String sourceBucket, String sourcekey, String destBucket, String destKey,final OssCallBack mcallback){
        oss = ((MyApp)MyApp.getInstance()).getOssClient();
        if(oss == null) {
                sendFailedStringCallback("连接阿里云服务器发生错误，请重试一次",mcallback);
            return;
        }
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(sourceBucket, sourcekey, destBucket, destKey);
        // The copy is performed by OSS between the two locations, so no object data passes through
        // the device; success carries null.
        oss.asyncCopyObject(copyObjectRequest, new OSSCompletedCallback<CopyObjectRequest, CopyObjectResult>() {
            @Override
            public void onSuccess(CopyObjectRequest request, CopyObjectResult result) {
                sendSuccessResultCallback(null, mcallback);
            }

            @Override
            public void onFailure(CopyObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Same per-exception reporting as deleteObject: each non-null exception posts its
                // own failure message.
                String errmsg;
                // 请求异常
                if (clientException != null) {
                    errmsg = "本地网络异常，请检查网络";
                    sendFailedStringCallback(errmsg, mcallback);
                }
                if (serviceException != null) {
                    errmsg = "本地网络异常，请检查网络";
                    sendFailedStringCallback(errmsg, mcallback);
                }

            }
        });
    }


    /**
     * A new main-looper Handler is made on each call; posting defers delivery to a later pass of
     * the main loop, and a null callback is skipped.
     */
    private static void sendFailedStringCallback(final String result, final OssCallBack back) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if(back != null)
                back.onFailure(result);
        });
    }

    /**
     * Counterpart of sendFailedStringCallback with the same deferral and null handling; the stream
     * argument is forwarded as given.
     */
    private static void sendSuccessResultCallback(final InputStream inputStream, final OssCallBack back) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if(back != null)
                back.onSuccess(inputStream);
        });
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.PNG" has its last dot at index 3 and yields
     * "PNG"; null or empty input, no dot, or a trailing dot as in "name." gives null.
     */
    private static String getExtensionName(String filename){
        if((filename != null) && filename.length() > 0){
            int i = filename.lastIndexOf('.');
            if((i>-1) && (i<filename.length()-1)){
                return filename.substring(i+1);
            }
        }
        return null;
    }

    /**
     * Matching is case-sensitive, so "png" falls to the default, and a null filetype makes the
     * String switch throw NullPointerException.
     */
    private static ObjectMetadata getFileCOntentType(String filetype){
        ObjectMetadata ob =  new ObjectMetadata();
        switch (filetype){
            case "PNG":
                ob.setContentType("image/png");
                break;
            case "JPG":
            case "JPEG":
                ob.setContentType("image/jpeg");
                break;
            case "GIF":
                ob.setContentType("image/gif");
                break;
            case "TXT":
            case "LOG":
                ob.setContentType("text/plain");
                break;
            case "HTML":
                ob.setContentType("text/html");
                break;
            case "XML":
                ob.setContentType("application/xml");
                break;
            case "AVI":
                ob.setContentType("video/avi");
                break;
            case "MPEG":
                ob.setContentType("video/mpg");
                break;
            case "MP4":
                ob.setContentType("video/mpeg4");
                break;
            default:
                ob.setContentType("application/octet-stream");
                break;
        }
        return ob;
    }

}
