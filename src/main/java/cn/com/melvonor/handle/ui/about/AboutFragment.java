/*
 * Shows a localized about page from bundled assets in a WebView, and lets the user save a bundled
 * QR code image to the device. The "app_language" preference picks which asset page loads each
 * time the view is created. A long press on an image whose URL ends in sdd_code.png starts a
 * background task. That task copies the image asset into the DCIM folder and asks the media
 * scanner to index the copy. It then shows the result message as a long toast once the copy has
 * finished.
 */
package cn.com.melvonor.handle.ui.about;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import cn.com.melvonor.base.BaseFragment;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * 关于
 */
public class AboutFragment extends BaseFragment {

    private final String TAG = "AboutFragment";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutView = inflater.inflate(R.layout.fragment_about, container, false);
        webView = (WebView) aboutView.findViewById(R.id.webView);
        /**
         * 获取配置文件中的值
         */
        switch (SharedPrefs.getString("app_language")) {
            case "english":
                webView.loadUrl("file:///android_asset/en/about/index.html");
                break;
            case "simplified_chinese":
                webView.loadUrl("file:///android_asset/zh/simplified/about/index.html");
                break;
            case "traditional_chinese":
                webView.loadUrl("file:///android_asset/zh/traditional/about/index.html");
                break;
            default:
                webView.loadUrl("file:///android_asset/en/about/index.html");
                break;
        }
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The hit-test result describes the element under the last touch, so the checks
                // below refer to the element that was long-pressed.
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                if (null == result)
                    return false;
                int type = result.getType();

                // Plain images and images inside links both qualify; for these types the extra
                // string holds the image URL, so only the QR code image starts a save.
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    if (result.getExtra().endsWith("sdd_code.png")) {
                        new SaveQrCodeTask().execute();
                    }
                }
                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs after the save has been started.
                return false;
            }
        });
        return aboutView;
    }

    /**
     * Does the copy off the main thread and reports back on it. The params are passed through to
     * saveQrCode, but the copy never reads them.
     */
    private class SaveQrCodeTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return saveQrCode(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected String saveQrCode(String... params) {
            String result = null;
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                //①存放文件的目录
                String root = Environment.getExternalStorageDirectory().toString();
                // mkdirs also creates missing parents, and its result is not checked. If the
                // directory cannot be made, the failure surfaces when the output stream opens and
                // is caught below.
                File myDir = new File(root + "/DCIM");
                if (!myDir.exists()) {
                    myDir.mkdirs();
                }
                //②创建文件
                String fName = "示例微信二维码" + (new Date()).getTime() + ".png";
                // The name carries the current time in milliseconds, so saves made in different
                // milliseconds write new files instead of overwriting earlier ones.
                File file = new File(root + "/DCIM/" + fName);
                //③通过AssetManager获取二维码图片的输入流，再通过输出流写到文件
                inputStream = getActivity().getAssets().open("en/about/sdd_code.png");
                // Copies in 4096-byte chunks. read returns how many bytes it filled, so the last
                // partial chunk is written at its real length; a 10000-byte image gives writes of
                // 4096, 4096 and 1808.
                byte[] buff = new byte[1024 * 4];
                int length = -1;
                outputStream = new FileOutputStream(file);
                while ((length = inputStream.read(buff)) != -1) {
                    // 将得数据写入文件中
                    outputStream.write(buff, 0, length);
                }
                //⑤保存成功
                result = "示例微信二维码保存成功：" + file.getAbsolutePath();
                // Asks the media scanner to index the new file so gallery apps can see it. The
                // null MIME type array lets the scanner infer the type from the extension.
                MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, from opening the directory to copying, becomes a message instead of
                // an exception. result is therefore a non-null string on both paths when it
                // reaches onPostExecute.
                result = "示例微信二维码保存失败！" + ex.getLocalizedMessage();
            } finally {
                // Each stream is closed in its own try, so an error closing one does not skip the
                // other. Either one is still null if the failure came before it was opened.
                if (null != outputStream) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        /**
         * Called from onPostExecute, which runs on the main thread, so the toast can be shown
         * here.
         */
        protected void showResult(String result) {
            Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
        }
    }
}
