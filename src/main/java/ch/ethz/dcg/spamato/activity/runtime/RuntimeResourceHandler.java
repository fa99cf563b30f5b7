/*
 * Draws the runtime monitor's statistics as 600x300 JPEG bar charts and writes them to a given
 * output stream. renderResource picks the chart by the end of the path. The overview chart shows
 * one bar per average time in a monitor data set. The time chart is a histogram of the times
 * stored under one key, sorted into fixed duration buckets. Both charts choose pre-check, filter
 * or post-check data from the "type" parameter, and any other value returns without writing. Both
 * also reuse the static styling objects built once in the static initializer.
 */
package ch.ethz.dcg.spamato.activity.runtime;

import ch.ethz.dcg.spamato.activity.ActivityManager;
import ch.ethz.dcg.spamato.webconfig.ResourceHandler;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.HashMap;

import org.krysalis.jcharts.axisChart.AxisChart;
import org.krysalis.jcharts.chartData.AxisChartDataSet;
import org.krysalis.jcharts.chartData.DataSeries;
import org.krysalis.jcharts.properties.AxisProperties;
import org.krysalis.jcharts.properties.AxisTypeProperties;
import org.krysalis.jcharts.properties.ChartProperties;
import org.krysalis.jcharts.properties.StackedBarChartProperties;
import org.krysalis.jcharts.properties.util.ChartFont;
import org.krysalis.jcharts.properties.util.ChartStroke;
import org.krysalis.jcharts.types.ChartType;

public class RuntimeResourceHandler implements ResourceHandler {
	
	/**
	 * Used twice: as the bar colour's alpha (216 of 255, a little transparent) and as each RGB
	 * part of the light grey grid lines.
	 */
	private static final int ALPHA_VALUE = 216;
	
	private static final Color chartColor = new Color(10, 50, 160, ALPHA_VALUE);
	private static final ChartStroke axisStroke = new ChartStroke(new BasicStroke(1f), Color.black);
	private static final ChartStroke gridStroke = new ChartStroke(new BasicStroke(0.5f), new Color(ALPHA_VALUE, ALPHA_VALUE, ALPHA_VALUE));
	private static final ChartFont scaleFont = new ChartFont(new Font("Sans Serif", Font.PLAIN, 9), Color.black);
	private static final ChartFont axisFont = new ChartFont(new Font("Sans Serif", Font.BOLD, 9), Color.black);
	
	/**
	 * These property objects are set up only in the static block and are shared by every chart
	 * this class renders.
	 */
	private static final StackedBarChartProperties barProps;
   	private static final AxisProperties axisProperties;
   	private static final ChartProperties chartProperties;
    private static final Dimension panelSize;
    
    static {
    	// Bar/Column Properties
        barProps = new StackedBarChartProperties();
        // Outlines are off, so the outline stroke set below matters only if they are turned back
        // on.
        barProps.setShowOutlinesFlag(false);
        barProps.setBarOutlineStroke(ChartStroke.DEFAULT_ZERO_LINE);
        // Each bar fills 40% of its slot on the x axis.
        barProps.setWidthPercentage(0.40f);
        
        // Axis Properties
        axisProperties = new AxisProperties();
        AxisTypeProperties yAxis = axisProperties.getYAxisProperties();
        AxisTypeProperties xAxis = axisProperties.getXAxisProperties();
        
        yAxis.setAxisStroke(axisStroke);
        // Grid lines are drawn only for the y axis; the x axis also shows no tick marks.
        yAxis.setShowGridLines(AxisTypeProperties.GRID_LINES_ALL);
        yAxis.setGridLineChartStroke(gridStroke);
        yAxis.setScaleChartFont(scaleFont);
        yAxis.setAxisTitleChartFont(axisFont);
        yAxis.setPaddingBetweenAxisTitleAndLabels(10f);
        
        xAxis.setAxisStroke(axisStroke);
        xAxis.setShowTicks(AxisTypeProperties.TICKS_NONE);
        xAxis.setScaleChartFont(scaleFont);
        xAxis.setAxisTitleChartFont(axisFont);
        
        chartProperties = new ChartProperties();
        // The same size is used for the image buffer and for the chart, so the chart fills the
        // whole image.
        panelSize = new Dimension(600,300);
    }
	
	/**
	 * Taken from the activity manager once, at construction; every render reads live data through
	 * it.
	 */
	private RuntimeMonitor monitor;
	
	/**
	 * Constructor.
	 * 
	 * @param activityManager provides the runtime monitor whose data is rendered
	 */
	public RuntimeResourceHandler(ActivityManager activityManager) {
		monitor = activityManager.getProcessMonitor();
	}
	
	/**
	 * A path that matches neither suffix writes nothing and leaves the stream open.
	 */
	public void renderResource(String path, HashMap<String, String> parameters, OutputStream out) {
		if (path.endsWith("runtime_overview.jpg")) {
			renderOverview(parameters, out);
		} else if (path.endsWith("runtime_time.jpg")) {
			renderTime(parameters, out);
		}
	}
	
	private void renderOverview(HashMap<String, String> parameters, OutputStream out) {
		// Get data
		int type = Integer.parseInt(parameters.get("type"));
		
		TimeData timeData;
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric "type". That
		// happens before the try block, so it is not wrapped. A number other than the three
		// monitor constants returns with out still open.
		switch(type) {
		case RuntimeMonitor.PRECHECK:
			timeData = monitor.getPreCheckData();
			break;
		case RuntimeMonitor.FILTER:
			timeData = monitor.getFilterData();
			break;
		case RuntimeMonitor.POSTCHECK:
			timeData = monitor.getPostCheckData();
			break;
		default:
			return;
		}
		
		// Prepare data for JCharts
		double[][] chartData = new double[1][timeData.getAverageTimes().length];
		// This replaces the row allocated just above with the monitor's own array, giving one data
		// row with one bar per average.
		chartData[0] = timeData.getAverageTimes();
		
		// The label count comes from getIDs() while the bar count comes from getAverageTimes().
		// Labels are 1-based positions, so three IDs give "(1)", "(2)", "(3)".
		String[] xAxisLabels = new String[timeData.getIDs().length];
		for (int i = 0; i < xAxisLabels.length; i++) {
			xAxisLabels[i] = "("+(i+1)+")";
		}
		
		try {
			// TYPE_INT_RGB has no alpha channel, so the semi-transparent bar colour is blended
			// onto the image and is not kept as transparency.
			BufferedImage image = new BufferedImage( (int)panelSize.getWidth(), (int)panelSize.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D graphics2D = (Graphics2D)image.getGraphics();
			
			Paint[] categoryColors = { chartColor };
			
			// The axis labels and titles
			DataSeries dataSeries = new DataSeries(xAxisLabels, null, "Time [ms]", null);

			// The actual data
			AxisChartDataSet dataSet = new AxisChartDataSet( chartData, null, categoryColors, ChartType.BAR_STACKED, barProps);
			dataSeries.addIAxisPlotDataSet(dataSet);

			// Render
			AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, panelSize.width, panelSize.height);
			// The chart draws onto the image's graphics, so render() must come after this call and
			// before the image is encoded.
			axisChart.setGraphics2D(graphics2D);
			axisChart.render();
			
			// Generate
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam jpegParam = JPEGCodec.getDefaultJPEGEncodeParam(image);
			// A quality of 1.0 is the highest JPEG quality setting.
			jpegParam.setQuality(1.0f, false);
			encoder.setJPEGEncodeParam(jpegParam);
			encoder.encode(image);
			// The stream is closed only after a successful encode; an exception goes on to the
			// caller, which sends no image.
			out.close();
			
			
		} catch (Exception e) {
			// This wraps any failure in rendering, encoding or closing the stream, IOException
			// included.
			throw new IllegalStateException("Unable to render the runtime overview.", e);
		}
	}
	
	private void renderTime(HashMap<String, String> parameters, OutputStream out) {
		// Get data
		int type = Integer.parseInt(parameters.get("type"));
	    String key = parameters.get("key");
		
		// Each case turns the monitor's map values into an array. Order does not matter because
		// the entries are only counted.
		TimeEntry[] xTimes = null;
		switch(type) {
		case RuntimeMonitor.PRECHECK:
			xTimes = monitor.getPreCheckTimes(key).values().toArray(new TimeEntry[0]);
			break;
		case RuntimeMonitor.FILTER:
			xTimes = monitor.getFilterTimes(key).values().toArray(new TimeEntry[0]);
			break;
		case RuntimeMonitor.POSTCHECK:
			xTimes = monitor.getPostCheckTimes(key).values().toArray(new TimeEntry[0]);
			break;
		default:
			return;
		}
		
		// Each bound is an exclusive upper limit paired by index with timeNames. Long.MAX_VALUE
		// catches every remaining time. For example, 45 ms fails <10 through <40 and is counted at
		// index 4, "<50ms". A time of 10000 ms reaches index 12, ">=10s".
		long[] timeThreshold = {10, 20, 30, 40, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 
				Long.MAX_VALUE};
		String[] timeNames = {"<10ms", "<20ms", "<30ms", "<40ms", "<50ms", "<100ms", 
				"<200ms", "<500ms", "<1s", "<2s", "<5s", "<10s", ">=10s"};
		
		double[] timeCounter = new double[timeNames.length];
		
		// Unfinished entries report a time of 0 from getTime(), so they are counted in the "<10ms"
		// bucket.
		for(int i = 0; i < xTimes.length; i++) {
			double time = xTimes[i].getTime();
			for(int j = 0; j < timeThreshold.length; j++) {
				if (time < timeThreshold[j]) {
					timeCounter[j]++;
					break;
				}
			}
		}
			
		// Prepare data for JCharts
		double[][] chartData = new double[1][timeCounter.length];
		// The bucket counts become the single data row, one bar per bucket label.
		chartData[0] = timeCounter;
				
		String[] xAxisLabels = timeNames;
		
		try {
			BufferedImage image = new BufferedImage( (int)panelSize.getWidth(), (int)panelSize.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D graphics2D = (Graphics2D)image.getGraphics();
			
			Paint[] categoryColors = { chartColor };
			
			// The axis labels and titles
			DataSeries dataSeries = new DataSeries(xAxisLabels, null, "Number", null);

			// The actual data
			AxisChartDataSet dataSet = new AxisChartDataSet( chartData, null, categoryColors, ChartType.BAR_STACKED, barProps);
			dataSeries.addIAxisPlotDataSet(dataSet);

			// Render
			AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, panelSize.width, panelSize.height);
			axisChart.setGraphics2D(graphics2D);
			axisChart.render();
						
			// Generate
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam jpegParam = JPEGCodec.getDefaultJPEGEncodeParam(image);
			jpegParam.setQuality(1.0f, false);
			encoder.setJPEGEncodeParam(jpegParam);
			encoder.encode(image);
			// The stream is closed here as well, only after a successful encode.
			out.close();
			
		} catch (Exception e) {
			throw new IllegalStateException("Unable to render the runtime histogram.", e);
		}
	}
}
