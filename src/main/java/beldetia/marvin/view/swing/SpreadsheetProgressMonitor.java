package beldetia.marvin.view.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

public class SpreadsheetProgressMonitor implements MProgressMonitor {

	protected boolean      cancel = false;
	private JProgressBar   progressBar;
	private int            minimum = 0, maximum = 0;

	private int            prevScaledProgress;
	private long           initialTime, prevTime, firstTimeWithTooHighPrec;
	private boolean        decreasePrec;
	/**
	 * factor is 10 to the power of precision plus 2, since the fraction is shown as a percent:
	 * 10^9 with precision 7.
	 */
	private long           factor = (long)Math.pow(10, 9);
	private int            precision = 7;
	private boolean        started, foundFactor;


	public SpreadsheetProgressMonitor(JProgressBar progressBar){
		this.progressBar = progressBar;
	}


	/**
	 * Initializes the progress monitor with the name of the task and
	 * the minimum and maximum values.
	 */
	public void initProgressMonitor(String taskName, int minimum, int maximum) {
		prevScaledProgress = -1;
		this.minimum = minimum;
		this.maximum = maximum;
		if(progressBar!=null){
			progressBar.setStringPainted(true);
			progressBar.setMinimum(minimum);
			progressBar.setMaximum(maximum);
		}
        started       = false;
        foundFactor   = false;
        decreasePrec  = false;
        initialTime   = System.currentTimeMillis();
	}


	/**
	 * Set the current value.
	 *
	 * @param  value    the current value
	 * @return false    if the operation is canceled,
	 *                  otherwise true
	 */
	public boolean setProgressValue(int value) {
		cancel = isCanceled();
		if(progressBar==null) return !cancel;
		progressBar.setValue(value);
		if(!started)
			progressBar.setString("");
		// Progress scaled to an integer of factor units; equal bounds count as complete.
		int scaledProgress =
			(maximum > minimum)
			? (int)(factor*(value - minimum)/(maximum - minimum))
			: (int)factor;
		if(scaledProgress != prevScaledProgress || !foundFactor){
			long currentTime = System.currentTimeMillis();
			String message;
			if(started){
				long tDiff = currentTime-prevTime;
				// Updates closer than 100 ms apart for more than 500 ms drop one decimal digit,
				// down to factor 10; updates over 1 s apart add one back, up to 10^9.
				if(tDiff < 100 && factor!=10){
					if(decreasePrec && currentTime-firstTimeWithTooHighPrec > 500){
						precision--;
						factor /= 10;
						prevScaledProgress /= 10;
						decreasePrec = false;
					} else {
						if(!decreasePrec){
							decreasePrec = true;
							firstTimeWithTooHighPrec = currentTime;
						}
						prevScaledProgress = scaledProgress;
						prevTime = currentTime;
					}
				}else if(tDiff > 1000 && factor!=(long)Math.pow(10, 9)){
					precision++;
					factor *= 10;
					prevScaledProgress /= 10;
					scaledProgress *= 10;
					message = message((double)scaledProgress/(double)factor, precision, currentTime);
					progressBar.setString(message);
					prevScaledProgress = scaledProgress;
					prevTime = currentTime;
				} else {
					foundFactor = true;
					message = message((double)scaledProgress/(double)factor, precision, currentTime);
					progressBar.setString(message);
					prevScaledProgress = scaledProgress;
					prevTime = currentTime;
				}
			} else {
				started = true;
				prevScaledProgress = scaledProgress;
				prevTime = currentTime;
			}
		}
		// On completion or cancel the bar is cleared for the next task.
		if(value==maximum || cancel){
			progressBar.setValue(0);
			progressBar.setString("");
			prevScaledProgress = -1;
		}
		return !cancel;
	}


	/** Get the maximum value of the progressbar.
	 */
	public int getMaximum() { return maximum; }

	/** Set the maximum value of this progressbar.
	 */
	public void setMaximum(int max) {
		maximum = max;
		if(progressBar!=null)
			progressBar.setMaximum(max);
	}


	/** Setup canceled state of the running task.
	 * @param state    cancel flag
	 */
	public void setCanceled(boolean state){
		cancel = state;
	}


	/** Getting the running job status.
	 * @return current state of the running job
	 */
	public boolean isCanceled(){ return cancel; }


	/** Returns the child of the progress monitor.
	 *
	 * @return child progress monitor or <tt>null</tt> if no child is reserved
	 */
	public MProgressMonitor getChild(){ return null; }


	/**
	 * Gets the progress monitor's tree level.
	 *
	 * @return progress monitor tree level
	 */
	public int getLevel(){ return 0; }


	/**
	 * Returns if there is a visual feedback associated with the
	 * MProgressMonitor.
	 *
	 * @return <tt>true</tt> if the monitor is visual (eg progress dialog),
	 *         otherwise <tt>false</tt>
	 */
	public boolean isDialogVisible(){ return false; }

	/**
	 * Creates a new instance of the progress monitor.
	 *
	 * @return a new <tt>MProgressMonitor</tt>
	 */
	public MProgressMonitor newInstance(){ return null; }


	private String message(double progress, int prec, long currentTime){
		StringBuffer message = new StringBuffer();

		message.append(formatPercent(progress*100, prec));

		int totalTime = -1;
		long elapsedTime = currentTime - initialTime;
		if(progress!=0){
			// Estimated total seconds, assuming a constant rate: 30 s elapsed at 0.25 progress
			// gives 120 s.
			totalTime = (int)Math.round(elapsedTime/(1000*progress));
		}
		if(totalTime > 0){
			if(progress!=1){
			 message.append("  ETA: ");
			 // The hour form is chosen for both times when the total reaches one hour, so ETA and
			 // total look alike.
			 boolean longForm = (totalTime >= 3600);
			 message.append(formatTime(totalTime-(int)(elapsedTime/1000), longForm));
			 message.append("  (total ~ ");
			 message.append(formatTime(totalTime, longForm));
			 message.append(')');
			} else {
			 message.append(' ');
			 message.append(formatTime(totalTime, false));
			}
		}

		return message.toString();
	}


	private static String formatPercent(double p, int prec){
		StringBuffer pattern = new StringBuffer("##0");
		if(prec > 0)
			pattern.append('.');
		for(int i=0; i<prec; i++)
			pattern.append('0');
		DecimalFormat format = new DecimalFormat(pattern.toString());
		return format.format(p)+"%";
	}


	private static final NumberFormat SECFMT = NumberFormat.getIntegerInstance(Locale.US);
	private static final NumberFormat MINFMT = NumberFormat.getIntegerInstance(Locale.US);
	private static final NumberFormat HOURFMT = NumberFormat.getIntegerInstance(Locale.US);
	private static final NumberFormat MINFMT_LONG = NumberFormat.getIntegerInstance(Locale.US);

	static {
		SECFMT.setMinimumIntegerDigits(2);
		MINFMT.setMinimumIntegerDigits(2);
		MINFMT_LONG.setMinimumIntegerDigits(2);
	}


	/**
	 * Converts <tt>seconds</tt> to time format <code>MM:SS</code> or <code>H:MM:SS</code>
	 *
	 * @param seconds		the number of seconds
	 * @param longForm		if true, the format <code>H:MM:SS</code> is used
	 * 						even if <code>seconds</code> &lt; 3600
	 * @return 				the formatted time string
	 */
	public String formatTime(int seconds, boolean longForm){
		// Example: 3725 seconds give 1:02:05; 125 give 02:05.
		int minutes = seconds/60;
		seconds -= minutes*60;
		int hours = minutes/60;
		// minutes >= 60 exactly when the original seconds value is >= 3600
		if(longForm || minutes >= 60)
			return HOURFMT.format(hours)+":"+MINFMT.format(minutes%60)+":"+SECFMT.format(seconds);
		else
			return MINFMT_LONG.format(minutes)+":"+SECFMT.format(seconds);
	}
}
