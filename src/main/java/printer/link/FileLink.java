/*
 * Writes raw bytes into a file named DemoPrinterSDK.dat inside the directory given as filePath, in
 * place of a device. connect2 creates or truncates that file and opens the stream that write uses.
 * read never returns data, and listDevices offers only the external storage root as a directory.
 */
package printer.link;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shell.ShellCommand;

/**
 * Description:写文件连接
 */

public class FileLink implements Link {

    public String tag = "TOFILE";
    public String filePath = "";
    /**
     * Null until connect2 succeeds and again after close; write returns 0 while it is null.
     */
    public FileOutputStream fileStream = null;

    public FileLink(String para) {
        if (para.equals("")) {
            Log.e(tag, "the file path is null");
        }
        filePath = para;
    }


    @Override
    public int write(byte[] buffer) {
        // Unlike the other links, both the unconnected case and an I/O error return 0 here.
        try {
            if (fileStream != null) {
                fileStream.write(buffer);
                return buffer.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int read(byte[] buffer, int len, int time) {
        return 0;
    }

    @Override
    public void close() {
        try {
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(int event, String msg) {
    }

    @Override
    public int connect2() {
        File file = new File(filePath, "DemoPrinterSDK.dat");
        if (!file.canWrite()) {
            // quote the path so it is passed to the shell as a single argument
            String cmd = "chmod 777 '" + filePath.replace("'", "'\\''") + "'\n";
            ShellCommand.execute(cmd + "exit\n");

        }
        // An existing file that still cannot be both read and written returns -4; creation or
        // opening failures return -5, success 0.
        if (file.exists() && (!file.canWrite() || !file.canRead())) {
            String msg = String.format("%s Permission denied", filePath);
            Log.e(tag, msg);
            return -4;
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(tag, "Param Error");
                return -5;
            }
        }
        try {
            // Opening without append mode discards any earlier contents of the file.
            fileStream = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            return -5;
        }
        return 0;
    }

    @Override
    public boolean isBle() {
        return false;
    }

    @Override
    public String[] listDevices(boolean name) {
        String[] directstr = new String[1];
        File SDcard = Environment.getExternalStorageDirectory()
                .getAbsoluteFile();
        String path = SDcard.getAbsolutePath();
        directstr[0] = path;
        return directstr;
    }
}
