/*
 * Runs as an applet that reads its page parameters to find a media document and an optional audio
 * stream, then shows frames in a VideoCanvas. init calls readParameters and then layoutComponents;
 * readParameters builds a SiteCamStreamReader when streaming is supported, and an ImageGrabber
 * otherwise unless streaming is required. start repaints, rebuilds readers that an earlier stop
 * dropped, starts them and then starts audio. stop, destroy and hiding the applet all go through
 * stopAll, which halts and drops both readers and the audio player, and switchToFileStreamer lets
 * a failed stream fall back to a grabber. Errors are kept in lastError rather than thrown.
 */
package unnamed;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

public class SiteCamLive extends Applet {

    SiteCamStreamReader streamPlayer = null;
    ImageGrabber fileStreamer = null;
    StreamPlayerThread audioPlayer;
    VideoCanvas imagePanel = null;
    boolean ready = false;
    /**
     * This is the time in milliseconds after which isDelayElapsed returns true; it stays 0 unless
     * a title delay is set, so by default the delay has already passed.
     */
    long delayUntil = 0;
    /**
     * This value adds up the delay, minutes and seconds parameters, so delay=500, minutes=1 and
     * seconds=2 give 500 + 60000 + 2000 = 62500.
     */
    int delayMillis;
    final boolean streamingDisabled = false;
    boolean useProxy = false;
    URL mediaUrl = null;
    String baseUrl = "";
    int bufferTime = 3000;
    int width = 0;
    int height = 0;
    /**
     * It stays empty unless AUTH is given; then it holds a complete header line ending in CR LF.
     */
    String authHeader = "";
    static final String javaVersion = System.getProperty("java.version");
    static final String osName = System.getProperty("os.name");
    static final String osVersion = System.getProperty("os.version");
    int startX = 0;
    int startY = 0;
    String loadingText;
    boolean streamSupported = false;
    boolean requireStreaming = false;
    int titleDelay = 0;
    boolean titleShown = false;
    Image titleImage;
    String audioUrl = null;
    String auth = null;
    String lastError = "";
    Image placeholderImage = null;

    @Override
    public String getAppletInfo() {
        return "Examplesoft Media Streamer 5.1b1";
    }

    /**
     * A parameter that is present counts as true only when it parses to exactly 1. A non-numeric
     * value throws NumberFormatException, which ends readParameters at its outer catch.
     */
    boolean getBooleanParameter(String id, boolean value) {
        String s = getParameter(id);
        if (s != null) {
            value = Integer.parseInt(s) == 1;
        }
        return value;
    }

    /**
     * An absent parameter keeps the default, and a non-numeric one throws NumberFormatException.
     */
    int getIntParameter(String id, int value) {
        String s = getParameter(id);
        if (s != null) {
            value = Integer.parseInt(s);
        }
        return value;
    }

    public void layoutComponents() {
        imagePanel = new VideoCanvas(width, height, loadingText, titleImage);
        setLayout(new BorderLayout());
        add(imagePanel);
    }

    @Override
    public void init() {
        readParameters();
        layoutComponents();
    }

    public void readParameters() {
        // Streaming is assumed for any version string except an empty one, one starting with 1.0,
        // or a bare "1", so "1.1.8" enables it and "1.0.2" does not.
        streamSupported = javaVersion.length() > 0 && !javaVersion.startsWith("1.0") && !javaVersion.equals("1");
        setBackground(Color.white);
        setForeground(Color.black);
        try {
            System.out.println("Examplesoft debug enabled");

            // 1 selects SiteProxy (.sp) documents instead of SiteCam (.mwc) ones
            useProxy = getBooleanParameter("SITEPROXY", false);
            // a non-zero USEJAVA10 disables the streaming reader
            String useJava10 = getParameter("USEJAVA10");
            if (useJava10 != null && Integer.parseInt(useJava10) != 0) {
                streamSupported = false;
            }
            // a non-zero REQUIRESTREAMING disables the file streamer fallback
            String streamingParam = getParameter("REQUIRESTREAMING");
            if (streamingParam != null && Integer.parseInt(streamingParam) != 0) {
                requireStreaming = true;
            }
            auth = getParameter("AUTH");
            if (auth != null) {
                authHeader = "Authorization: " + auth + "\r\n";
            }
            if (streamingParam != null && Integer.parseInt(streamingParam) != 0) {
                requireStreaming = true;
            }

            if (getDocumentBase() != null) {
                baseUrl = getDocumentBase().toString();
            }

            // truncate off the file name after the last slash
            String documentBase = baseUrl;
            if (baseUrl.indexOf(".") != -1) {
                int barPos = baseUrl.lastIndexOf("/");
                if (barPos != -1) {
                    documentBase = new String(baseUrl.getBytes(), 0, barPos + 1);
                }
            }

            String bufferSt = getParameter("BUFFERTIME");
            if (bufferSt != null) {
                bufferTime = Integer.parseInt(bufferSt);
            }

            // FILE gives a full URL, while DOC gives a bare name completed with the base and an
            // extension, so DOC=lobby with SITEPROXY=1 becomes the base plus lobby.sp.
            String docName = getParameter("FILE");
            if (docName == null) {
                // if undefined, try matching a partial name
                docName = getParameter("DOC");

                if (docName != null) {
                    // if only a filepart is defined, add in an SiteProxy or SiteCam extension
                    docName = documentBase + docName + (useProxy ? ".sp" : ".mwc");
                }
            }
            String audio = getParameter("AUDIO");
            // A value with .aud after its first character is used as it is; otherwise cam1 becomes
            // the base plus cam1.aud.
            if (audio != null && audio.length() > 0) {
                // if it already contains .aud, treat it as a full URL
                if (audio.indexOf(".aud") > 0) {
                    audioUrl = audio;
                } else {
                    audioUrl = documentBase + audio + ".aud";
                }
            }
            loadingText = getParameter("LOADSTRING");
            if (loadingText == null) {
                // default loading message depends on the SiteProxy mode
                if (!useProxy) {
                    loadingText = "Initializing SiteCamLive...";
                } else {
                    loadingText = "Initializing SiteProxy...";
                }
            }

            // A document from FILE or DOC wins, and URL is read only when both are absent; a
            // malformed URL throws and ends setup.
            if (docName != null) {
                mediaUrl = new URL(docName);
            } else {
                docName = getParameter("URL");
                if (docName != null) {
                    mediaUrl = new URL(docName);
                }
            }
            // With neither a document nor audio, this exception goes to the outer catch, which
            // only records it in lastError.
            if (mediaUrl == null) {
                if (audio == null) {
                    throw new Exception("no DOC, AUDIO, or FILE specified.");
                }
            }

            if (getParameter("delay") != null) {
                delayMillis = Integer.parseInt(getParameter("delay"));
            }
            if (getParameter("titlepage") != null) {
                try {
                    // The title image is fetched over http from the code base's host, with the
                    // parameter used as the file part; any failure is recorded and the title is
                    // dropped.
                    titleImage =
                            getImage(new URL("http", getCodeBase().
                                    getHost(), getParameter("titlepage")));
                } catch (Exception exception) {
                    formatError(exception, "TitlePage");
                    titleImage = null;
                }
                if (getParameter("titledelay") != null) {
                    titleDelay = Integer.parseInt(getParameter("titledelay"));
                }
            }
            try {
                width = getSize().width;
                height = getSize().height;
            } catch (Error e) {
                width = bounds().width;
                height = bounds().height;
            }
            // handle delays
            if (getParameter("minutes") != null) {
                int waitMinutes =
                        Integer.parseInt(getParameter("minutes"));
                delayMillis += waitMinutes * 60000;
            }
            if (getParameter("seconds") != null) {
                int waitSeconds =
                        Integer.parseInt(getParameter("seconds"));
                delayMillis += waitSeconds * 1000;
            }
            streamPlayer = null;

            if (mediaUrl != null) {
                if (streamSupported) {
                    try {
                        streamPlayer = new SiteCamStreamReader(mediaUrl,
                                baseUrl, this);
                        // optional fully-verbose debugging mode
                        streamPlayer.debug = false;
                    } catch (Exception e) {
                        formatError(e, "new stream failed");
                        lastError = e.toString();
                        streamPlayer = null;
                    }
                }
                // A grabber is made only when no stream reader exists and REQUIRESTREAMING is off;
                // if streaming is required and fails, neither reader exists.
                if (streamPlayer == null && !requireStreaming) {
                    fileStreamer = new ImageGrabber(mediaUrl,
                            baseUrl, this);
                }
            }

            // assume the title image will be displayed from start
            if (titleDelay > 0) {
                // For example, titledelay=2000 sets the deadline 2000 milliseconds from now.
                delayUntil = System.currentTimeMillis();
                delayUntil += titleDelay;
            }
        } catch (Exception e) {
            formatError(e, "Init");
        }
    }

    public boolean isDelayElapsed() {
        long time = System.currentTimeMillis();
        return time > delayUntil;
    }

    @Override
    public void start() {
        // repaint before the players are started
        update(getGraphics());

        // A stop discarded the readers: make new ones as init did.
        if (mediaUrl != null && streamPlayer == null && fileStreamer == null) {
            // Only readParameters runs again, not layoutComponents, so the existing panel is kept.
            readParameters();
        }
        // The grabber made by init starts first: a stream refused at once starts its own
        // through switchToFileStreamer.
        if (fileStreamer != null) {
            fileStreamer.start();
        }
        try {
            if (streamPlayer != null) {
                streamPlayer.start();
            }
        } catch (Exception e) {
            formatError(e, "start failed");
        }
        // Audio starts after the readers. When no stream reader exists but audio did start, this
        // thread sleeps for titleDelay milliseconds.
        if (audioUrl != null) {
            startAudio();
            try {
                if (streamPlayer == null && audioPlayer != null) {
                    Thread.sleep(titleDelay);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The player is kept only if it was built and reports ready; otherwise it is reset to null, so
     * a later call can try again.
     */
    public void startAudio() {
        // only start one thread, never launch two
        if (audioPlayer == null) {
            setStatus("Starting playback");
            try {
                audioPlayer = new StreamPlayerThread(this, audioUrl);
            } catch (Exception e) {
                setStatus(e.toString());
                formatError(e, "AudioThread");
            }
            if (audioPlayer != null && audioPlayer.isReady()) {
                setStatus("Playing");
                audioPlayer.start();
            } else {
                setStatus("Audio playback initialization failed");
                audioPlayer = null;
            }
        }
    }

    /**
     * Drops the reference without stopping playback, whereas stopAudio also calls stopPlayback.
     */
    public void clearAudio() {
        audioPlayer = null;
        setStatus("Stopped");
    }

    public void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer = null;
        }
        setStatus("Stopped");
    }

    /**
     * Audio is stopped in its own try, so a failure there still lets the readers stop. Both
     * references are then set to null anyway, which start relies on to rebuild them.
     */
    protected void stopAll() {
        try {
            stopAudio();
        } catch (Exception e) {
        }
        try {
            if (streamPlayer != null) {
                streamPlayer.stopStreaming();
            }
            if (fileStreamer != null) {
                fileStreamer.stopGrabbing();
            }
        } catch (Exception e) {
        }
        streamPlayer = null;
        fileStreamer = null;
    }

    @Override
    public void stop() {
        stopAll();
        super.stop();
    }

    @Override
    public void destroy() {
        stopAll();
        super.destroy();
    }

    /**
     * After the panel gets the image, the stream reader's imageReady flag is cleared.
     */
    public synchronized void setTitleImage(Image image) {
        if (imagePanel != null) {
            imagePanel.updateFrame(image);
        }
        if (streamPlayer != null) {
            streamPlayer.imageReady = false;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // stop all image threads if we change visible status to invisible
        if (!visible) {
            stopAll();
        }
        super.setVisible(visible);
    }

    @Override
    public void update(Graphics g) {
        // paint without clearing the background first
        paint(g);
    }

    public void setStatus(String status) {
        // status reporting is disabled
    }

    public int getBufferTime() {
        return bufferTime;
    }

    /**
     * Both readers are dropped first. A new grabber is made and started only when unsupported is
     * true and streaming is not required, and if that fails, audio is stopped as well.
     */
    public void switchToFileStreamer(String reason, boolean unsupported) {

        lastError = reason;
        streamPlayer = null;
        fileStreamer = null;

        // fall back to the basic file streamer
        if (unsupported && !requireStreaming) {
            try {

                fileStreamer = new ImageGrabber(mediaUrl, baseUrl, this);
                fileStreamer.start();

            } catch (Exception e) {
                fileStreamer = null;
                stopAudio();
            }
        }
    }

    /**
     * The message is stored in lastError and returned; nothing is printed.
     */
    public String formatError(Exception e, String context) {
        lastError = "SiteCamLive: " + context + " " + e.toString();
        return lastError;
    }

    /**
     * Messages passed here are discarded.
     */
    public void logMessage(String string) {
    }

}
