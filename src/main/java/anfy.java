/*
 * An ImageProducer that pushes one whole frame from an int array to a single consumer each time
 * production starts. The array reference is kept, not copied, so the caller redraws the array and
 * calls startProduction again to send each new frame. addConsumer replaces any earlier consumer,
 * so at most one image is fed.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Sends CubeMenu's pixel array to its image one frame at a time, where the VM
// has no animated MemoryImageSource.
public class anfy implements ImageProducer {

	int width;
	int height;
	ColorModel model;
	int[] pixels;
	int offset;
	int scansize;
	ImageConsumer consumer;

	public anfy(int width, int height, ColorModel model, int[] pixels,
			int offset, int scansize) {
		this.width = width;
		this.height = height;
		this.model = model;
		this.pixels = pixels;
		this.offset = offset;
		this.scansize = scansize;
	}

	public ImageConsumer getConsumer() {
		return consumer;
	}

	public void addConsumer(ImageConsumer ic) {
		consumer = ic;
	}

	public boolean isConsumer(ImageConsumer ic) {
		return ic != null && ic == consumer;
	}

	public void removeConsumer(ImageConsumer ic) {
		if (ic == consumer)
			consumer = null;
	}

	public void startProduction(ImageConsumer ic) {
		if (ic == null)
			return;
		consumer = ic;
		ic.setDimensions(width, height);
		ic.setColorModel(model);
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
				| ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
		// The full rectangle goes in one call, matching the hints set just above; SINGLEFRAMEDONE
		// ends this frame while leaving room for more.
		ic.setPixels(0, 0, width, height, model, pixels, offset, scansize);
		ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		startProduction(ic);
	}
}
