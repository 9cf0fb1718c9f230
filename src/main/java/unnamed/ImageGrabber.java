package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

/**
 * Fetches whole images repeatedly instead of reading a stream. Appending "?images=1" assumes url
 * has no query: ".../cam" becomes ".../cam?images=1".
 */
class ImageGrabber extends Thread  {
	URL		url;
	volatile boolean	stopped;
	
	String		referer;
	SiteCamLive	owner;
	Image		frameA;
	Image		frameB;
	volatile boolean	finished;

	public ImageGrabber (URL url, String referer, SiteCamLive owner)
		throws Exception {
		stopped = false;
		finished = false;
		this.owner = owner;
		this.url = new URL (url.toString() + "?images=1");
		this.referer = referer;
		System.out.println ("SiteCamGrab fURL " + this.url.toString());
	}

	public void stopGrabbing ()
			throws Exception {
		// owner is cleared first so that run does not report the end to it. The method then blocks
		// until run sets finished, which it does however grabLoop ends.
		owner = null;
		stopped = true;
		while (!finished)
			sleep (100L);
	}
	public void run ()  {
		String errorMessage = "";
		try {
			grabLoop ();
		} catch (Exception e) {
			errorMessage = "SCG: " + e.toString();
			System.out.println (errorMessage);
		}
		finished = true;
		if (owner != null)
			owner.switchToFileStreamer (errorMessage, false);
	}
	public Image getNextImage () {
		// stopGrabbing may clear the field meanwhile; this grab goes on with the owner it began with.
		SiteCamLive owner = this.owner;
		try {
			Image image = owner.getImage (url);
			if (image == null) {
				System.out.println ("no image from " + url.toString());
				return null;
			}
			MediaTracker mt = new MediaTracker (owner);
			mt.addImage (image, 1);
			// Waits up to 120 s. On a load error this image is still returned, and the loop stops
			// after showing it.
			mt.waitForAll (120000L);
			if (mt.isErrorID (1)) {
				System.out.println ("SiteCamGrab fMediaTracker failed " + url.toString());
				stopped = true;
			}
			return image;
		} catch (Exception e) {
			System.out.println ("SiteCamGrab GetNextImage" + e.toString());
		}
		return null;
	}
	protected void grabLoop ()
			throws Exception {
		// stopGrabbing may clear the field meanwhile; the loop ends its pass with the owner it began with.
		SiteCamLive owner = this.owner;
		// Alternates between two frames, flushing the one no longer shown.
		for (; !stopped; sleep (100L, 0)) {
			// The new frame is shown before the old one is flushed, so the display always holds a
			// loaded image.
			Image nextImage = getNextImage ();
			if (frameA == null) {
				while (!owner.isDelayElapsed()) 
					sleep (1L);
				frameA = nextImage;
				owner.setTitleImage (frameA);
				if (frameB != null) {
					frameB.flush();
					frameB = null;
				}
				continue;
			}
			if (frameB == null) {
				frameB = nextImage;
				owner.setTitleImage (frameB);
				if (frameA != null) {
					frameA.flush();
					frameA = null;
				}
			} else {
				System.out.println ("SiteCamGrab unexpected state 3.");
				frameA.flush();
				frameA = nextImage;
				owner.setTitleImage (frameA);
				frameB.flush();
				frameB = null;
			}
		}
		finished = true;
	}

}
