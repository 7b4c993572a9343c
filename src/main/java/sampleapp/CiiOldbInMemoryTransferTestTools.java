/*
 * Command-line tool that moves large payloads through the online database (OLDB), as either a
 * float matrix data point or a binary data point. main parses one action flag and runs exactly one
 * static routine. A data point must first be created (-c or -cb), which stores its metadata in the
 * remote configuration and sets its server alias, before it can be published to (-p, -pb) or
 * subscribed to (-s, -sb) from another process. The binary publish reads the file written by -crb.
 * The matrix publish builds the same float values in memory, so both paths carry identical data
 * for a given height.
 */
package sampleapp;

import elt.config.classes.CiiOldbDataPointInfo;
import elt.config.classes.meta.MdOldbBinary;
import elt.config.classes.meta.MdOldbMatrix;
import elt.config.classes.meta.MdString;
import elt.config.client.CiiConfigClient;
import elt.error.CiiException;
import elt.log.CiiLogManager;
import elt.oldb.client.CiiOldb;
import elt.oldb.client.CiiOldbDataPoint;
import elt.oldb.client.CiiOldbDpSubscription;
import elt.oldb.client.CiiOldbDpValue;
import elt.oldb.client.impl.CiiOldbImp;
import elt.oldb.client.util.CiiOldbUriUtils;
import elt.oldb.exceptions.CiiOldbDpQualityException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * 
 * Sample app for testing big data pass trough oldb, e.g. using external infrastructure for communication. Before running
 * subscribe or publish to data point, data point has to be created by this tool. 
 * This class uses org.apache.commons.cli for command line parsing.
 *
 */
public class CiiOldbInMemoryTransferTestTools {
	
	/**
	 * Assigned in main only after configureLogger has run, so every routine may use it but nothing
	 * may log before that point.
	 */
	private static Logger log;
	
	/**
	 * Assigned at the start of main, before any action runs. It is the configuration location
	 * where the create and delete routines save and remove metadata.
	 */
	private static URI REMOTE_URI; 
	
	private static final String BIG_DATA_MATRIX_MDI_NAME = "testBigMatrixMd";
	private static final String BIG_DATA_BINARY_MDI_NAME = "testBigBinaryMd";
	private static final String DP_MATRIX_URI_PATH = "cii.oldb:/root/sample/bigdata/matrixDP";
	private static final String DP_BINARY_URI_PATH = "cii.oldb:/root/sample/bigdata/binaryDP";
	
	private static final String FILENAME = "sampleMatrix.bin";
	
	/**
	 * Element count per matrix is MATRIX_WIDTH × MATRIX_HEIGHT. With the defaults that is 6316 ×
	 * 100 = 631,600 floats, or 2,526,400 bytes.
	 */
	private static int MATRIX_WIDTH = 6316;
	/**
	 * Not final, because -p and -crb overwrite it before building data. The width stays fixed, and
	 * only the width is passed into the matrix metadata.
	 */
	private static int MATRIX_HEIGHT = 100;
	
	public static void main(String args[]) throws Exception {
		
		configureLogger();
		log = CiiLogManager.getLogger(CiiOldbInMemoryTransferTestTools.class.getCanonicalName());
		
		REMOTE_URI = new URI("cii.config://remote");
		
		CommandLineParser parser = new DefaultParser();

	    Options options = new Options();
	    options.addOption("s", "subscribe matrix", false, "Subscribe to Matrix DP");
	    options.addOption("c", "create matrix", false, "Create matrix DP");

	    // -p takes an optional single value, the matrix height, so both "-p" and "-p 500" are
	    // accepted.
	    Option pubOption = new Option("p", "publish matrix", true, "Publish matrix DP");
	    pubOption.setOptionalArg(true);
	    pubOption.setArgs(1);
	    pubOption.setArgName("height");
	    options.addOption(pubOption);
	    
	    options.addOption("d", "delete matrix", false, "Delete matrix");
	    
	    options.addOption("sb", "subscribe binary ", false, "Subscribe to binary DP");
	    options.addOption("pb", "publish binary ", false, "Publish binary DP");
	    options.addOption("cb", "create binary ", false, "Create binary DP");
	    options.addOption("db", "delte binary ", false, "Delete binary DP");
	    
	    Option createSampleOption = new Option("crb", "create sample data file", true, "Create sample data file");
	    createSampleOption.setOptionalArg(true);
	    createSampleOption.setArgs(1);
	    createSampleOption.setArgName("height");
	    options.addOption(pubOption);
	    options.addOption(createSampleOption);
	    
	    CommandLine cmd = parser.parse(options, args);
	    
	    // The branches are tested in a fixed order, and only the first matching flag runs. Given
	    // both -s and -c, only the subscription happens. Every branch except -crb and the help
	    // fallback closes the config client singleton afterwards.
	    if (cmd.hasOption("p")) {
	    	if(cmd.getOptionValue("p") != null) {
	    		
		    	// Integer.valueOf throws NumberFormatException for non-numeric text, which ends
		    	// main before anything is published.
		    	int height = Integer.valueOf(cmd.getOptionValue("p"));
		    	log.info("Setting height to %d",height);
		    	MATRIX_HEIGHT = height;
	    	}
	        publishData();
	        CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("s")) {
	    	
	    	subscribeToData();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("c")) {
	    	
	    	createDataPoint();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("d")) {
	    	deleteDataPoint();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("pb")) {
	    	publishToBinaryData();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("sb")) {
	    	
	    	subscribeToBinaryData();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("cb")) {
	    	createBinaryDataPoint();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("db")) {
	    	deleteBinaryDataPoint();
	    	
	    	CiiConfigClient.getInstance().close();
	    }
	    
	    else if(cmd.hasOption("crb")) {
	    	
	    	if(cmd.getOptionValue("crb") != null) {
	    		
		    	int height = Integer.valueOf(cmd.getOptionValue("crb"));
		    	log.info("Setting height to %d",height);
		    	MATRIX_HEIGHT = height;
	    	}
	    	
	    	createSampleDataFile();
	    }
	    
	    else {
	    	// Reached when no known action flag is present, including an empty argument list.
	    	HelpFormatter formatter = new HelpFormatter();
		    formatter.printHelp("In memory test tool", options);
	    }
		
	}
	
	/**
	 * Writes MATRIX_WIDTH × MATRIX_HEIGHT big-endian 4-byte floats, width-major. Each run of
	 * MATRIX_HEIGHT consecutive values holds the same number i + 0.14. With height 100, float
	 * index 250 is i = 2, giving 2.14.
	 */
	private static void createSampleDataFile() throws IOException {
		
		log.info("Creating sample binary file");
		
		FileOutputStream fos = new FileOutputStream(FILENAME);
		BufferedOutputStream bstream = new BufferedOutputStream(fos);
		DataOutputStream dstream = new DataOutputStream(bstream);
		
		for(int i =0; i < MATRIX_WIDTH; i++) {
			for(int j=0; j< MATRIX_HEIGHT; j++) {
				
				dstream.writeFloat(i + 0.14f);
				// Progress is logged whenever i·j is a multiple of 10000. This fires for every j
				// when i = 0, for every row start j = 0, and for pairs such as i = 100, j = 100.
				if((i*j) % 10000 == 0) {
					log.info("Added %sx%s data points of vector",i,j);
				}
				
				if((i+1 == MATRIX_WIDTH) && (j+1 ==  MATRIX_HEIGHT)) {
					log.info("Created %sx%s matrix",i+1,j+1);
				}
			}
		}
		
		// Closing the DataOutputStream flushes the buffer into the file. The later closes act on
		// streams it already wrapped.
		dstream.close();
		bstream.close();
		
		// size() is the count of bytes written, which stays readable after close. The defaults
		// give 2,526,400 / 1024 = 2467 KB.
		log.info("Written %s KB to %s", (dstream.size() / 1024),
																						new File(FILENAME).getAbsoluteFile());
		
		fos.close();
	}
	
	/**
	 * Metadata is removed from the remote configuration first, then the data point itself. Writes
	 * must be enabled on the config client before deleteMetadata.
	 */
	private static void deleteBinaryDataPoint() throws CiiException, URISyntaxException {

		CiiConfigClient.getInstance().setWriteEnabled(true);
		CiiConfigClient.getInstance().deleteMetadata(REMOTE_URI, BIG_DATA_BINARY_MDI_NAME, -1);
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		oldb.deleteDataPoint(new URI(DP_BINARY_URI_PATH));
		
		log.info("Deleted DP %s",DP_BINARY_URI_PATH);
	}

	private static void createBinaryDataPoint() throws CiiException, URISyntaxException {

		log.info("Creating binary data point: %s",DP_BINARY_URI_PATH);
		
		// A one-byte buffer gives the binary metadata a non-empty value at creation.
		ByteBuffer buffer = ByteBuffer.allocate(1);
		MdOldbBinary binary = new MdOldbBinary(BIG_DATA_BINARY_MDI_NAME, "", buffer, null, null, 0L);
		
		CiiConfigClient cc = CiiConfigClient.getInstance();
		cc.setWriteEnabled(true);
		cc.saveMetadata(REMOTE_URI, binary);
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		log.info("Trying to delete the DP: %s",DP_BINARY_URI_PATH);
		// Deleting before creating lets -cb be rerun over an existing data point.
		oldb.deleteDataPoint(new URI(DP_BINARY_URI_PATH));
		// The data point is tied to the saved metadata by instance name and by the metadata
		// class's simple name, so the metadata must be saved first.
		oldb.createDataPoint(new URI(DP_BINARY_URI_PATH), binary.getMetadataInstanceName(), binary.getClass().getSimpleName());
		
		// The config path is CONFIG_INFO_URI_ROOT plus the data point's path. For the binary point
		// that path is /root/sample/bigdata/binaryDP.
		URI configUri = new URI(CiiOldbUriUtils.CONFIG_INFO_URI_ROOT + new URI(DP_BINARY_URI_PATH).getPath());
		// This is read after createDataPoint, so it describes the freshly created point. It is
		// then modified and written back with updateConfig.
		CiiOldbDataPointInfo odpi = (CiiOldbDataPointInfo) cc.retrieveConfig(configUri).getData(CiiOldbDataPointInfo.class);
		
		MdString mdString = MdString.getDefaultMDI();
		mdString.setValue("testExtRedisServer");
		odpi.setServerAlias(mdString);
		
		cc.updateConfig(configUri, odpi);
		log.info("Created DP, configuration info:%s}",odpi.toString());
	}

	/**
	 * The subscription is opened on a separate thread while the calling thread sleeps 100 seconds.
	 * Callbacks are logged only during that window, after which main closes the config client. If
	 * setup fails, the stack trace is printed but the full sleep still runs.
	 */
	private static void subscribeToBinaryData() throws InterruptedException {

		Runnable r = () -> {
			
			try {
				CiiOldb oldb = CiiOldbImp.getInstance();
				CiiOldbDataPoint bigDataPoint = oldb.getDataPoint(new URI(DP_BINARY_URI_PATH));
				
				log.info("Creating subscription to: " + DP_BINARY_URI_PATH);
				bigDataPoint.subscribe(new CiiOldbDpSubscription() {

					@Override
					public void newValue(CiiOldbDpValue<?> dpValue, URI dpUri) {
						
						try {
							// Binary values arrive as a ByteBuffer. The logged size is the backing
							// array length, so the -crb defaults show 2467 KB.
							ByteBuffer data = (ByteBuffer) dpValue.getValue();
							log.info("newValue from %s, TS: %s,  size: %d KB", dpUri,
																																															dpValue.getTimestamp(),
																																															(data.array().length /1024));
						} catch (CiiOldbDpQualityException e) {
							// A value with bad quality is only logged, and the subscription stays
							// open for later values.
							log.error("Bad quality value from %s: %s", dpUri, e.getMessage());
						}
					}

					@Override
					public void staleValue(URI dpUri) {
						
						log.info("stale value: " + dpUri); 
					}

					@Override
					public void dpRemoved(URI dpUri) {
						
						log.info("dpRemoved: " + dpUri); 
					}
				});
				
			} catch (CiiException | URISyntaxException e) {
				e.printStackTrace();
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
		Thread.sleep(100000);

	}

	/**
	 * Requires the file from -crb in the working directory and throws otherwise. The whole file is
	 * held in one heap buffer, so its length must fit in an int.
	 */
	private static void publishToBinaryData() throws Exception {
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		CiiOldbDataPoint bigDataPoint = oldb.getDataPoint(new URI(DP_BINARY_URI_PATH));

		log.info("Reading sample binary data");

		File file = new File(FILENAME);
		if(!file.exists()) {
			throw new Exception(String.format("File %s not found. First create sample file", FILENAME));
		}
		
		RandomAccessFile aFile = new RandomAccessFile(FILENAME, "r");
		FileChannel inChannel = aFile.getChannel();
		ByteBuffer buf = ByteBuffer.allocate((int)aFile.length());
		
		// A single read call fills the buffer from a local file.
		int bytesRead = inChannel.read(buf);
		log.info("Number of KB read : %d ",(bytesRead/1024));
		
		// flip sets the limit to the bytes read and the position to 0, so writeValue sees the file
		// contents rather than an empty remainder.
		buf.flip();
		
		
		inChannel.close();
		aFile.close();
		
		log.info("Buffer array size: %d bytes",buf.array().length);
		
		log.info("Publishing to: " + DP_BINARY_URI_PATH);
		
		// Publishes the same buffer 12 times back to back without a timestamp. The matrix path, by
		// contrast, passes a timestamp and pauses between writes.
		for(int i = 0; i<12; i++) { 
			Instant now = Instant.now();	

			log.info("Start publishing data TS: %s, size %d KB",
																																			now,
																																			(buf.array().length /1024));
																																			
			bigDataPoint.writeValue(buf);
			
			log.info("Data publish end");
		}
		log.info("Finished publisihg data");
		Thread.sleep(1000);
		CiiOldbImp.getInstance().close();
		
	}

	/**
	 * Mirrors createBinaryDataPoint for a matrix. The metadata starts with an empty Float list,
	 * has Float as its element type, and is given MATRIX_WIDTH.
	 */
	private static void createDataPoint() throws CiiException, URISyntaxException {
		
		log.info("Creating matrix data point: %s",DP_MATRIX_URI_PATH);
		
		MdOldbMatrix matrix = new MdOldbMatrix(BIG_DATA_MATRIX_MDI_NAME,"", new ArrayList<Float>(), null, null, 0L, Float.class, MATRIX_WIDTH);
		
		CiiConfigClient cc = CiiConfigClient.getInstance();
		cc.setWriteEnabled(true);
		cc.saveMetadata(REMOTE_URI, matrix);
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		log.info("Trying to delete the DP: %s",DP_MATRIX_URI_PATH);
		oldb.deleteDataPoint(new URI(DP_MATRIX_URI_PATH));
		oldb.createDataPoint(new URI(DP_MATRIX_URI_PATH), matrix.getMetadataInstanceName(), matrix.getClass().getSimpleName());
		
		// For the matrix point the config path ends in /root/sample/bigdata/matrixDP.
		URI configUri = new URI(CiiOldbUriUtils.CONFIG_INFO_URI_ROOT + new URI(DP_MATRIX_URI_PATH).getPath());
		CiiOldbDataPointInfo odpi = (CiiOldbDataPointInfo) cc.retrieveConfig(configUri).getData(CiiOldbDataPointInfo.class);
		
		MdString mdString = MdString.getDefaultMDI();
		mdString.setValue("testExtRedisServer");
		odpi.setServerAlias(mdString);
		
		cc.updateConfig(configUri, odpi);
		log.info("Created DP, configuration info:%s}",odpi.toString());
		
	}
	
	private static void deleteDataPoint() throws CiiException, URISyntaxException {

		CiiConfigClient.getInstance().setWriteEnabled(true);
		CiiConfigClient.getInstance().deleteMetadata(REMOTE_URI, BIG_DATA_MATRIX_MDI_NAME, -1);
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		oldb.deleteDataPoint(new URI(DP_MATRIX_URI_PATH));
		
		log.info("Deleted DP %s",DP_MATRIX_URI_PATH);
	}
	
	/**
	 * Builds the list once, then writes it 12 times. Each write carries its start instant as the
	 * timestamp and logs how long writeValue took. The one-second pause after each write makes a
	 * run last at least 12 seconds.
	 */
	private static void publishData() throws CiiException, InterruptedException, URISyntaxException {
		
		CiiOldb oldb = CiiOldbImp.getInstance();
		CiiOldbDataPoint bigDataPoint = oldb.getDataPoint(new URI(DP_MATRIX_URI_PATH));

		log.info("Creating sample data");
		ArrayList<Float> bigData = createBigDataArray();
		
		log.info("Publishing to: " + DP_MATRIX_URI_PATH);
		
		for(int i = 0; i<12; i++) { 
			
			Instant now = Instant.now();
			
			// Size is computed in int arithmetic, so 631,600 × 4 / 1024 / 1024 truncates to 2 MB.
			// The product fits an int for heights up to 85,001.
			log.info("Start publishing data TS: %s,  size %d MB",
																																			now,
																																			((bigData.size()*4) /1024 /1024));
			
			bigDataPoint.writeValue(bigData, now);
			
			Instant end = Instant.now();
			Duration timeElapsed = Duration.between(now, end);
			
			log.info("Data publish end. time needed: " + timeElapsed.toMillis() + " ms");
	
			Thread.sleep(1000);
		}
		
		CiiOldbImp.getInstance().close();
		
	}
	
	/**
	 * Same threading and 100-second lifetime as the binary subscriber, but for the matrix data
	 * point.
	 */
	private static void subscribeToData() throws CiiException, URISyntaxException, InterruptedException {
		
		Runnable r = () -> {
			
			try {
				CiiOldb oldb = CiiOldbImp.getInstance();
				CiiOldbDataPoint bigDataPoint = oldb.getDataPoint(new URI(DP_MATRIX_URI_PATH));
				
				log.info("Creating subscription to: " + DP_MATRIX_URI_PATH);
				bigDataPoint.subscribe(new CiiOldbDpSubscription() {

					@Override
					public void newValue(CiiOldbDpValue<?> dpValue, URI dpUri) {
						
						try {
							@SuppressWarnings("unchecked")
							List<Float> floatList = (List<Float>) dpValue.getValue();
							log.info("newValue from %s, TS: %s,  size: %d MB", dpUri,
																																															dpValue.getTimestamp(),
																																															((floatList.size()*4) /1024 /1024));
						} catch (CiiOldbDpQualityException e) {
							log.error("Bad quality value from %s: %s", dpUri, e.getMessage());
						}
					}

					@Override
					public void staleValue(URI dpUri) {
						
						log.info("stale value: " + dpUri); 
					}

					@Override
					public void dpRemoved(URI dpUri) {
						
						log.info("dpRemoved: " + dpUri); 
					}
				});
				
			} catch (CiiException | URISyntaxException e) {
				e.printStackTrace();
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		
		Thread.sleep(100000);

	}
	
	/**
	 * Produces the same values in the same order as createSampleDataFile. Entry k equals k /
	 * MATRIX_HEIGHT (integer division) + 0.14. The list is presized to the full element count, so
	 * it never grows while filling.
	 */
	private static ArrayList<Float> createBigDataArray() {
		
		ArrayList<Float> bigData = new ArrayList<Float>(MATRIX_HEIGHT * MATRIX_WIDTH);
		
		for(int i =0; i < MATRIX_WIDTH; i++) {
			for(int j=0; j< MATRIX_HEIGHT; j++) {
				bigData.add(i + 0.14f); // for same values in file 
				if((i*j) % 10000 == 0) {
					log.info("Added %sx%s data points of vector",i,j);
				}
				
				if((i+1 == MATRIX_WIDTH) && (j+1 ==  MATRIX_HEIGHT)) {
					log.info("Created %sx%s matrix",i+1,j+1);
				}
			}
		}
		return bigData;
	}
	
	/**
	 * Installs a log4j2 configuration built in code. It must run before any logger is obtained,
	 * which is why main calls it first.
	 */
	private static void configureLogger()
	  {
	    ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
	    builder.setStatusLevel(Level.INFO);
	    builder.setConfigurationName("console");
	    // create a console appender
	    AppenderComponentBuilder consoleBuilder =
	        builder.newAppender("Stdout", "CONSOLE").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
	    consoleBuilder.add(builder.newLayout("PatternLayout").addAttribute("pattern",
	        "%d [%t] %-5level: %msg%n%throwable"));
	    builder.add(consoleBuilder);
	  
	    // This class logs at DEBUG to stdout. Additivity is off, so its messages are not printed a
	    // second time through the root logger.
	    LoggerComponentBuilder logBuilder = builder.newLogger(CiiOldbInMemoryTransferTestTools.class.getCanonicalName(), Level.DEBUG)
	        .add(builder.newAppenderRef("Stdout")).addAttribute("additivity", false);
	    builder.add(logBuilder);
	   
	    // finally create the root logger using the console appender
	    RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.ERROR);
	    rootLogger.add(builder.newAppenderRef("Stdout"));
	    builder.add(rootLogger);
	    Configuration config = builder.build();
	    // Configurator.initialize applies the built configuration and returns the resulting logger
	    // context.
	    Configurator.initialize(config);
	  }

}
