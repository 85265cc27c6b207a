package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for RxFFmpeg (not served here; its FFmpeg is native code for Android). It runs the
 * same argument list through the machine's `ffmpeg` binary (the first argument, "ffmpeg", names
 * the program), reports progress from FFmpeg's "time=" lines against the input's duration (or
 * the -t given), and ends each run with finish, error (FFmpeg's last message) or cancel (exit()).
 * Items are delivered on the Android main thread, as the library does.
 */
public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private boolean debug;
    /** The runs that have not ended yet. */
    private final Set<Run> running = ConcurrentHashMap.newKeySet();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Runs one FFmpeg command; the Flowable emits progress, then finish or cancel, or fails. */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> new Run(command, emitter).execute(), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(new Handler(Looper.getMainLooper())::post));
    }

    /** Stops every running command; their subscribers get onCancel (unless onClean came first). */
    public void exit() {
        for (Run run : running) {
            run.cancelled = true;
            run.process.destroy();
        }
    }

    /** Drops the subscribers of the running commands: they hear nothing more. */
    public void onClean() {
        for (Run run : running) {
            run.cleaned = true;
        }
    }

    /**
     * The media's properties as "key=value;" entries (format_*, videostream_* and audiostream_*
     * of the first stream of each kind), read with ffprobe.
     */
    public String getMediaInfo(String path) {
        StringBuilder info = new StringBuilder();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-show_format",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            process.getOutputStream().close();
            // Each stream starts at "index=", the format at "filename=".
            List<Map<String, String>> sections = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq);
                if (sections.isEmpty() || key.equals("index") || key.equals("filename")) {
                    sections.add(new HashMap<>());
                }
                sections.get(sections.size() - 1).put(key, line.substring(eq + 1));
            }
            process.waitFor();
            Set<String> seen = new HashSet<>();
            for (Map<String, String> section : sections) {
                String prefix = section.containsKey("filename") ? "format" : section.get("codec_type") + "stream";
                if (!seen.add(prefix)) continue;
                String bitRateKey = prefix.equals("format") ? "_bit_rate" : "_codecpar_bit_rate";
                put(info, prefix + "_avcodocname", section.get("codec_name"), "");
                put(info, prefix + "_codecpar_width", section.get("width"), "");
                put(info, prefix + "_codecpar_height", section.get("height"), "");
                put(info, prefix + "_codecpar_channels", section.get("channels"), "");
                put(info, prefix + "_codecpar_sample_rate", section.get("sample_rate"), " Hz");
                put(info, prefix + bitRateKey, section.get("bit_rate"), " b/s");
                String duration = section.get("duration"), bitRate = section.get("bit_rate"), size = section.get("size");
                boolean timed = duration != null && !duration.equals("N/A");
                if (size == null && timed && bitRate != null && !bitRate.equals("N/A")) {
                    // A stream has no size of its own: its bit rate over its duration.
                    size = String.valueOf(Math.round(Double.parseDouble(bitRate) * Double.parseDouble(duration) / 8));
                }
                put(info, prefix + "_size", size, " B");
                if (timed) {
                    put(info, prefix + "_duration", String.valueOf(Math.round(Double.parseDouble(duration) * 1000)), " ms");
                }
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            put(info, "error", String.valueOf(e.getMessage()), "");
        }
        return info.toString();
    }

    private static void put(StringBuilder info, String key, String value, String unit) {
        if (value != null && !value.equals("N/A")) {
            info.append(key).append('=').append(value).append(unit).append(';');
        }
    }

    private static long micros(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1_000_000);
    }

    /** Parses an FFmpeg duration ("10", "2.5" or "00:00:02.5") into microseconds, or -1. */
    static long parseDuration(String value) {
        try {
            String[] parts = value.split(":");
            double seconds = 0;
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return (long) (seconds * 1_000_000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private final class Run {
        final String[] command;
        final FlowableEmitter<RxFFmpegProgress> emitter;
        volatile Process process;
        volatile boolean cancelled;
        volatile boolean cleaned;

        Run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) {
            this.command = command;
            this.emitter = emitter;
        }

        void execute() {
            List<String> args = new ArrayList<>(Arrays.asList(command));
            if (!args.isEmpty() && "ffmpeg".equals(args.get(0))) {
                args.remove(0);
            }
            // The output's length: the -t given, else the first input's duration.
            long limit = -1;
            int t = args.lastIndexOf("-t");
            if (t >= 0 && t + 1 < args.size()) {
                limit = parseDuration(args.get(t + 1));
            }
            // "-intra" (every frame a key frame) of the library's FFmpeg 4.0 is gone from later
            // FFmpegs: it is "-g 1" there.
            int intra = args.indexOf("-intra");
            if (intra >= 0) {
                args.set(intra, "-g");
                args.add(intra + 1, "1");
            }
            args.add(0, "-nostdin");
            args.add(0, "ffmpeg");
            String lastLine = "";
            try {
                process = new ProcessBuilder(args).redirectErrorStream(true).start();
                running.add(this);
                if (cancelled) process.destroy();
                emitter.setCancellable(() -> process.destroy());
                InputStream in = process.getInputStream();
                StringBuilder line = new StringBuilder();
                long total = limit;
                for (int c; (c = in.read()) != -1; ) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    String text = line.toString().trim();
                    line.setLength(0);
                    if (text.isEmpty()) continue;
                    lastLine = text;
                    if (debug) System.out.println("ffmpeg: " + text);
                    Matcher d = DURATION.matcher(text);
                    if (d.find() && limit < 0 && total < 0) {
                        total = micros(d);
                    }
                    Matcher m = TIME.matcher(text);
                    if (m.find() && !cleaned) {
                        long time = micros(m);
                        int percent = total > 0 ? (int) Math.min(100, time * 100 / total) : 0;
                        emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_PROGRESS, percent, time));
                    }
                }
                if (line.length() > 0) lastLine = line.toString().trim();
                int code = process.waitFor();
                if (cleaned) {
                    emitter.onComplete();
                } else if (cancelled) {
                    emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
                    emitter.onComplete();
                } else if (code == 0) {
                    emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_FINISH, 100, 0));
                    emitter.onComplete();
                } else {
                    emitter.tryOnError(new Exception(lastLine.isEmpty() ? "ffmpeg exited with " + code : lastLine));
                }
            } catch (IOException | InterruptedException e) {
                // exit() closes the output that is being read: that is a cancel, not a failure.
                if (cleaned) {
                    emitter.onComplete();
                } else if (cancelled) {
                    emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
                    emitter.onComplete();
                } else {
                    emitter.tryOnError(new Exception(e.getMessage(), e));
                }
            } finally {
                running.remove(this);
            }
        }
    }
}
