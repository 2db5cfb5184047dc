/*
 * Compresses the videos in a list of Uris one at a time with FFmpeg behind a shared progress
 * dialog, and resolves a Promise with the resulting Uris in input order. compressNext pulls a Uri
 * from the queue and runs prepareCompression. It appends the outcome on success or failure and
 * recurses until the queue empties, then hides the dialog and emits the array. Videos over the
 * bitrate limit are re-encoded with a watermark into the external cache dir, using the hardware
 * encoder first and libx264 as fallback. Dialog calls are posted to mainHandler because Android
 * views must be touched on the main thread.
 */
package cc.dormerex.lib_webview;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ffmpeg.CommandResult;
import ffmpeg.CommandSession;
import ffmpeg.CompleteCallback;
import ffmpeg.FFmpegRunner;
import ffmpeg.LogEntry;
import ffmpeg.LogListener;
import ffmpeg.MediaInfo;
import ffmpeg.MediaProbe;
import ffmpeg.ReturnCodes;
import ffmpeg.StatisticsEntry;
import ffmpeg.StatisticsListener;
import ffmpeg.StreamInfo;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.annotation.Keep;
import promise.Emitter;
import promise.Promise;

public class FFmpegUtils {
    /**
     * One shared dialog, so a new batch's dialog replaces an earlier one. It is created by
     * createProgressDialog and shown on the first update.
     */
    public static ProgressDialog progressDialog = null;

    @Keep
    public static Promise compressUriList(Context context, Uri[] uris) {
        if (context == null)
            return Promise.failed(new NullPointerException("Context cannot be null"));
        // Per-file errors never reach this emitter. It receives the Uri array once, after every
        // queued Uri has been handled.
        return Promise.create(emitter -> compressAll(uris, context, emitter));
    }

    public static void compressAll(Uri[] uris, Context context, Emitter e) {
        Queue<Uri> queue = new LinkedList<>(Arrays.asList(uris));
        ArrayList<Uri> list = new ArrayList<>();
        int total = uris.length;
        postCreateDialog(context);
        // Runner preparation happens once per batch, before the first file.
        FFmpegRunner.prepare();
        compressNext(context, queue, list, total, e);
    }

    public static void postCreateDialog(Context context) {
        mainHandler.post(() -> createProgressDialog(context));
    }

    public static void compressNext(Context context, Queue<Uri> queue, ArrayList<Uri> list, int total, Emitter e) {
        if (queue.isEmpty()) {
            postDismissDialog();
            e.next(list.toArray(new Uri[]{}));
            e.complete();
            return;
        }
        Uri uri = queue.poll();
        // The index is computed after poll. With 3 uris the first poll leaves 2 queued, giving 3 -
        // 2 = 1, so the dialog title reads 1/3.
        prepareCompression(context, uri, total, total - queue.size())
                .subscribe(uri1 -> addAndContinue(list, context, queue, total, e, uri1),
                        err -> handleFailure(uri, context, queue, list, total, e, err));
    }

    public static Promise prepareCompression(Context context, Uri uri, int total, int i) {
        // Non-videos resolve immediately to their original Uri, with no dialog update.
        if (!MediaFileHelper.isVideo(context, uri))
            return Promise.resolved(uri);
        return Promise.create(e -> compressVideo(context, uri, i, total, e));
    }

    public static void addAndContinue(ArrayList<Uri> list, Context context, Queue<Uri> queue, int total, Emitter e, Uri uri) {
        list.add(uri);
        compressNext(context, queue, list, total, e);
    }

    public static void handleFailure(Uri uri, Context context, Queue<Uri> queue, ArrayList<Uri> list, int total, Emitter e, Throwable err) {
        SentryLogcatAdapter.e("FFmpegUtils", "Failed to compress " + uri.toString(), err);
        // The original Uri is kept on failure, so a failed file still occupies its slot in the
        // output array.
        list.add(uri);
        compressNext(context, queue, list, total, e);
    }

    public static String deriveOutputName(String videoPath) {
        // Captures the last path segment without its extension; for example, /sdcard/DCIM/clip.mov
        // gives clip. A path with no extension gets a numbered name from fileCounter.
        Matcher matcher = Pattern.compile("\\/([^\\/]+)\\.\\w+$").matcher(videoPath);
        return matcher.find() ? matcher.group(1) : String.format("compress_video_%s", fileCounter.addAndGet(1));
    }

    /**
     * Cached result of supportsHardwareEncoding; null means it has not been checked yet.
     */
    public static Boolean hardwareCodecSupported = null;
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Shared by fallback names and by the numeric suffix of every output file, so equal base names
     * still get distinct targets within a process run.
     */
    public static AtomicInteger fileCounter = new AtomicInteger();

    public static void compressVideo(Context context, Uri uri, int i, int total, Emitter emitter) {
        try {
            String inputVideoPath = MediaFileHelper.getRealPath(context, uri);
            if (TextUtils.isEmpty(inputVideoPath)) {
                emitter.error(new Throwable("Input video path is null or empty."));
                return;
            }

            String name = deriveOutputName(inputVideoPath);

            // For example, clip with the counter at 4 becomes clip_5.mp4 in the external cache
            // dir. A leftover file of that name must be deleted, or the file errors out.
            File targetFile = new File(context.getExternalCacheDir(), String.format("%s_%d.mp4", name, fileCounter.addAndGet(1)));
            if (targetFile.exists() && !targetFile.delete()) {
                SentryLogcatAdapter.e("FFmpegUtils", "Failed to delete existing target file: " + targetFile.getAbsolutePath());
                emitter.error(new Throwable("Failed to delete existing target file."));
                return;
            }
            // The title is set before probing, so it appears even for videos that then skip
            // compression.
            postDialogUpdate(String.format("视频压缩中 (%d/%d)", i, total), name);
            MediaInfo mediaInformation = MediaProbe.probe(inputVideoPath).getMediaInfo();
            // Videos at or under the bitrate limit pass through as the original Uri, with no
            // output file written.
            if (!needsCompression(mediaInformation)) {
                emitter.next(uri);
                emitter.complete();
                return;
            }


            if (TextUtils.isEmpty(mediaInformation.getDuration())) {
                SentryLogcatAdapter.e("FFmpegUtils", "Failed to get media information or duration for: " + inputVideoPath);
                emitter.error(new Throwable("Failed to retrieve video duration."));
                return;
            }

            long duration;

            try {
                double durationInSeconds = Double.parseDouble(mediaInformation.getDuration());
                // The probe reports seconds as text. For example, 12.345 becomes 12345 ms, the
                // same unit parseTime produces for progress.
                duration = Double.valueOf(durationInSeconds * 1000).longValue();
            } catch (NumberFormatException e) {
                SentryLogcatAdapter.e("FFmpegUtils", "Error parsing video duration: " + mediaInformation.getDuration(), e);
                emitter.error(new Throwable("Error parsing video duration."));
                return;
            }

            // The watermark PNG is copied out of assets so FFmpeg can open it by file path as the
            // second input.
            String watermarkPngPath = MediaFileHelper.copyAsset(context, "video-watermark.png");
            // 根据视频横竖屏自动调整尺寸
            // scale='if(gt(a,16/9),1280,-2)':'if(gt(a,16/9),-2,1280)'
            // 1. 如果宽高比(a) > 16/9 (宽屏):
            //    - target_w = 1280, target_h = -2 (自动计算高度)
            // 2. 否则 (竖屏或接近方形):
            //    - target_w = -2 (自动计算宽度), target_h = 1280
            // [video] 是处理后的视频流名称
            String scaleFilter = "[0]scale='if(gt(a,16/9),1280,-2)':'if(gt(a,16/9),-2,1280)'[video]";
            // [1] is the second input, the watermark. A width of 80 with -1 scales the height to
            // keep its aspect ratio.
            String watermarkScaleFilter = "[1]scale=80:-1[logo]";
            // 将处理后的 [video] 和缩放后的 [logo] 叠加
            // x=main_w-overlay_w-10:y=10 (右上角，距离边缘10像素)
            String overlayFilter = "[video][logo]overlay=main_w-overlay_w-10:10";
            // Semicolons chain the three filters into one graph whose final output is the overlaid
            // video.
            String filterComplex = scaleFilter + ";" + watermarkScaleFilter + ";" + overlayFilter;

            // Both commands write the same target, overwriting it with -y. They differ only in the
            // encoder: h264_mediacodec in hardware versus libx264 with the fast preset, both at 2
            // Mbit/s.
            String fastCommand = String.format("-y -i \"%s\" -i \"%s\" -filter_complex \"%s\" -c:v h264_mediacodec -b:v 2M \"%s\"", inputVideoPath, watermarkPngPath, filterComplex, targetFile.getAbsolutePath());
            String fallbackCommand = String.format("-y -i \"%s\" -i \"%s\" -filter_complex \"%s\" -c:v libx264 -b:v 2M -preset fast \"%s\"", inputVideoPath, watermarkPngPath, filterComplex, targetFile.getAbsolutePath());
            SentryLogcatAdapter.i("FFmpegUtils", "fastCommand: " + fastCommand + "\nfallbackCommand: " + fallbackCommand);
            // Without hardware support, libx264 runs directly and has no further fallback.
            if (supportsHardwareEncoding())
                executeCommand(fastCommand, fallbackCommand, targetFile, duration, emitter);
            else
                executeCommand(fallbackCommand, null, targetFile, duration, emitter);
        } catch (Exception e) {
            // Setup failures such as path, probe or asset errors go to the emitter. compressNext's
            // error branch then keeps the original Uri.
            SentryLogcatAdapter.e("FFmpegUtils", "Error during video compression setup", e);
            emitter.error(e);
        }

    }

    public static void createProgressDialog(Context context) {
        if (context == null) return;
        // A dialog still showing from an earlier batch is dismissed first. The new one stays
        // hidden until updateDialog shows it.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The bar holds a percentage from 0 to 100, matching updateProgress.
        progressDialog.setMax(100);
    }

    public static void postDialogUpdate(String title, String text) {
        mainHandler.post(() -> updateDialog(title, text));
    }

    public static void updateDialog(String title, String text) {
        if (progressDialog == null) return;
        progressDialog.setTitle(title);
        if (!TextUtils.isEmpty(text))
            progressDialog.setMessage("当前文件：" + text);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public static void postProgress(Long duration, double currentTimeMs) {
        mainHandler.post(() -> updateProgress(duration, currentTimeMs));
    }

    public static void updateProgress(Long duration, double currentTimeMs) {
        if (progressDialog == null) return;
        // With no known duration the bar is left as it is. For example, 6000 ms of 12345 ms gives
        // 600000 / 12345 = 48.6, which rounds half-up to 49.
        if (duration > 0) {
            BigDecimal progress = BigDecimal.ZERO;
            if (currentTimeMs > 0) {
                BigDecimal current = new BigDecimal(currentTimeMs);
                BigDecimal dur = new BigDecimal(duration);
                BigDecimal progressLong = current.multiply(new BigDecimal(100))
                        .divide(dur, 0, RoundingMode.HALF_UP); // HALF_UP rounding
                progress = new BigDecimal(progressLong.longValue());
            }
            progressDialog.setProgress(progress.intValue());
        }
    }

    public static void postDismissDialog() {
        mainHandler.post(FFmpegUtils::hideDialog);
    }

    public static void hideDialog() {
        if (progressDialog == null) return;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean supportsHardwareEncoding() {
        // The check runs FFmpeg twice and is cached in the static field, so only the first call
        // pays for it.
        if (hardwareCodecSupported == null) {
            CommandResult result = FFmpegRunner.run("-decoders");
            // h264_mediacodec must appear in the decoder list and then in the encoder list. If the
            // encoder listing itself fails, the decoder result stands.
            boolean supported = ReturnCodes.isSuccess(result.getReturnCode()) &&
                    result.getOutput().contains("h264_mediacodec");

            if (supported) {
                result = FFmpegRunner.run("-encoders");
                if (ReturnCodes.isSuccess(result.getReturnCode()))
                    supported = result.getOutput().contains("h264_mediacodec");
            }

            hardwareCodecSupported = supported;
        }
        return hardwareCodecSupported;
    }

    /**
     * 检查视频文件是否需要进行压缩（码率超过2Mbps）
     */
    public static boolean needsCompression(MediaInfo mediaInformation) {
        // Only the first video stream is read, and the result is true only when its bitrate
        // exceeds 2097152 bps: 3000000 does, 2000000 does not. Width and height feed only the log
        // lines. A missing bitrate counts as 0, and a parse error is caught; both give false.
        try {
            if (mediaInformation == null) {
                return false;
            }

            // 检查分辨率
            long width = 0;
            long height = 0;

            // 从视频流中获取分辨率信息
            for (StreamInfo stream : mediaInformation.getStreams()) {
                if ("video".equals(stream.getType())) {
                    width = stream.getWidth();
                    height = stream.getHeight();
                    break;
                }
            }

            // 检查码率
            // 从视频流中获取码率信息
            long bitrate = 0;
            for (StreamInfo stream : mediaInformation.getStreams()) {
                if ("video".equals(stream.getType())) {
                    String bitrateStr = stream.getBitrate();
                    if (bitrateStr != null && !bitrateStr.isEmpty()) {
                        bitrate = Long.parseLong(bitrateStr);
                    }
                    break;
                }
            }

            // 检查
            boolean exceedsResolution = width > 1280 || height > 1280;
            boolean exceedsBitrate = bitrate > 2 * 1024 * 1024; // 2Mbps > 2*1024*1024 = 2097152

            SentryLogcatAdapter.d("FFmpegUtils", "Width: " + width + ", Height: " + height + ", Bitrate: " + bitrate + " bps");
            SentryLogcatAdapter.d("FFmpegUtils", "Resolution exceeds 1280: " + exceedsResolution);
            SentryLogcatAdapter.d("FFmpegUtils", "Bitrate exceeds 2Mbps: " + exceedsBitrate);

            return exceedsBitrate;
        } catch (Exception e) {
            SentryLogcatAdapter.e("FFmpegUtils", "Error checking if video needs compression", e);
            return false;
        }
    }

    /**
     * Runs cmd asynchronously. Success emits the target file Uri; cancellation completes without a
     * value. Any other failure runs fallbackCmd once, and since the retry passes null as its own
     * fallback, a second failure ends in an error.
     */
    public static void executeCommand(String cmd, String fallbackCmd, File targetFile, long duration, Emitter e) {
        SentryLogcatAdapter.d("FFmpegUtils", "Execute command " + cmd);
        FFmpegRunner.runAsync(cmd, new CompleteCallback() {
            @Override
            public void onComplete(CommandSession session) {
                if (ReturnCodes.isSuccess(session.getReturnCode())) {
                    e.next(Uri.fromFile(targetFile));
                    e.complete();
                } else if (ReturnCodes.isCancel(session.getReturnCode())) {
                    e.complete();
                } else {
                    SentryLogcatAdapter.w("FFmpegUtils", "Execute command failed, trying fallback: " + session.getFailureMessage());
                    if (TextUtils.isEmpty(fallbackCmd))
                        e.error(new Throwable("Failed to compress video."));
                    else
                        retryCommand(fallbackCmd, null, targetFile, duration, e);
                }
            }
        }, new LogListener() {
            @Override
            public void onLog(LogEntry log) {
                String message = log.getMessage();
                // FFmpeg progress lines carry time=HH:MM:SS.cc, the encoded position, which is
                // compared against the full duration.
                Pattern pattern = Pattern.compile("time=(\\d{2}:\\d{2}:\\d{2}\\.\\d{2})");
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    long currentTimeMs = parseTime(matcher.group(1));
                    if (currentTimeMs != -1) reportProgress(duration, currentTimeMs);
                }
                SentryLogcatAdapter.v("FFmpegUtils", "FFmpeg Log: " + message);
            }
        }, new StatisticsListener() {
            @Override
            public void onStatistics(StatisticsEntry statistics) {
                SentryLogcatAdapter.i("FFmpegUtils", "Statistics: " + statistics.toString());
            }
        });
    }

    /**
     * Returns milliseconds, or -1 when nothing matches. For example, 00:05:23.45 gives (0·3600 +
     * 5·60 + 23)·1000 + 45·10 = 323450.
     */
    public static long parseTime(String timeStr) {
        long hours = 0;
        try {
            // Example timeStr: "00:05:23.45"
            // Regex to capture hours, minutes, seconds and hundredths
            Pattern timePattern = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})");
            Matcher matcher = timePattern.matcher(timeStr);

            if (matcher.find()) {
                hours = Long.parseLong(matcher.group(1));
                long minutes = Long.parseLong(matcher.group(2));
                long seconds = Long.parseLong(matcher.group(3));
                // The regex always captures two digits for the hundredths of a second.
                long hundredths = Long.parseLong(matcher.group(4));

                return (hours * 3600 + minutes * 60 + seconds) * 1000 + hundredths * 10;
            }
        } catch (NumberFormatException e) {
            SentryLogcatAdapter.e("FFmpegUtils", "Error parsing time string: " + timeStr, e);
        }
        return -1;
    }

    public static void reportProgress(Long durationMillis, double currentTimeMillis) {
        postProgress(durationMillis, currentTimeMillis);
    }

    /**
     * The same as executeCommand; the caller decides whether a further fallback exists.
     */
    public static void retryCommand(String fastCommand, String fallbackCommand, File targetFile, long duration, Emitter e) {
        executeCommand(fastCommand, fallbackCommand, targetFile, duration, e);
    }
}
