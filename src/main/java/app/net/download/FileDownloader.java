package app.net.download;

import java.io.File;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface FileDownloader {


    /**
     * 下载文件
     *
     * @param url      下载文件路径
     * @param dir      保存文件的目录
     * @param fileName 保存文件的名称
     */
    void downloadFile(String url, String dir, String fileName, FileListener listener);

    interface FileListener {
        void onFinished(File file);

        void onError(Exception e);
    }
}
