package com.zenriza.xsl.gene.checksum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * The normalizer provides methods to compute the checksum of an XML delivery,
 * and to re order the file, so that two deliveries containing equivalent
 * xml document are equal if they are compared byte by byte.
 *
 * <p/>
 * Brief usage :
 * <pre>
 * DeliveryNormalizer normalizer = new DeliveryNormalizer(null);
 * normalizer.initialize(xslPath, delivPath, output, algo, conf);
 * normalizer.normalize();
 * </pre>
 */
@Deprecated
public class DeliveryNormalizer {
    /**
     * On the command line each option name is given with a leading "-", for example "-xslPath".
     */
    final static String OPT_ALGORITHM = "algorithm";
    final static String OPT_DELIVERY_PATH = "delivery";
    final static String OPT_OUTPUT = "output";
    final static String OPT_XSLPATH = "xslPath";
    final static String OPT_PARSER_CONF = "parserConf";
    /**
     * The configuration to use for the parser.
     */
    private DeliveryParser.ParserConfiguration parserConfiguration;

    /**
     * The error listener to use for the transformation
     */
    private ErrorListener errorListener;


    /**
     * The checksum of the delivery
     */
    private String checksum;

    /**
     * Algorithm to use
     */
    private String algorithm = "SHA1"; // default

    /**
     * The XSL file used to reorder the delivery
     */
    private File deliveryOrderingXSLFile;

    /**
     * The XML delivery file
     */
    private File delivery;

    /**
     * the output file path
     */
    private File deliveryOutput;

    /**
     * initialized or not ?
     */
    private boolean initialized = false;

    /**
     * Construtor of the object, we can pass an error listener for the transformation if
     * we want to give some interaction to the user...
     *
     * @param errorListener the error listener
     */
    public DeliveryNormalizer(ErrorListener errorListener) {
        // The listener may be null.
        this.errorListener = errorListener;
    }

    /**
     * Initialize the Delivery COmparator
     *
     * @param xslFilePath             the path to the xsl file
     * @param deliveryToOrderPath     path to the xml file to compute
     * @param outputDeliveryPath      path to the output file
     * @param algorithm               algorithm to use
     * @param parserConfigurationFile the parser configuration to use
     * @throws Exception ?
     */
    public void initialize(String xslFilePath, String deliveryToOrderPath,
                           String outputDeliveryPath, String algorithm, String parserConfigurationFile) throws Exception {

        // A null algorithm keeps the SHA1 default.
        if (algorithm != null) {
            this.algorithm = algorithm;
        }
        deliveryOrderingXSLFile = new File(xslFilePath);
        if (!deliveryOrderingXSLFile.exists() || !deliveryOrderingXSLFile.isFile()) {
            throw new FileNotFoundException(Messages.DeliveryNormalizer_0 + deliveryOrderingXSLFile);
        }
        delivery = new File(deliveryToOrderPath);
        if (!delivery.exists() || !delivery.isFile()) {
            throw new FileNotFoundException(String.format(Messages.DeliveryNormalizer_1, delivery));
        }
        // The output path is not checked; normalize creates or truncates it.
        deliveryOutput = new File(outputDeliveryPath);

        // Without a configuration file, the parser's default configuration is used.
        if (parserConfigurationFile != null) {
            InputStream fis = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(new File(parserConfigurationFile)));
                parserConfiguration = new DeliveryParser.ParserConfiguration(fis);
            } catch (Exception ex) {
                throw new Exception(String.format(Messages.DeliveryNormalizer_2, parserConfigurationFile), ex);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            parserConfiguration = new DeliveryParser.ParserConfiguration();
        }
        // normalize refuses to run until this point has been reached.
        initialized = true;
    }

    /**
     * Perform the normalization operations
     *
     * @throws Exception could be anything
     */
    public void normalize() throws Exception {
        if (!initialized) {
            throw new Exception(Messages.DeliveryNormalizer_3);
        }
        BufferedInputStream bis = null;

        /*
          First we compute the checksum of the delivery
         */
        try {
            bis = new BufferedInputStream(new FileInputStream(delivery));
            checksum = computeChecksum(bis);
        } catch (Exception ex) {
            throw new Exception(Messages.DeliveryNormalizer_4, ex);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
         * Then we create the output file
         */
        BufferedOutputStream bos = null;
        try {
            // The delivery is opened again because the first stream was consumed by the checksum
            // parse.
            bis = new BufferedInputStream(new FileInputStream(delivery));
            bos = new BufferedOutputStream(new FileOutputStream(deliveryOutput));
            reOrderDelivery(bis, bos);
        } catch (Exception ex) {
            throw new Exception(Messages.DeliveryNormalizer_5, ex);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing the buffered stream also flushes the last bytes of the transformation output
            // to the file.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compute the checksum on the delivery
     *
     * @return the checksum
     */
    protected String computeChecksum(InputStream in) throws Exception {
        DeliveryParser p = new DeliveryParser();

        DeliveryChecksumNode cheksumNode = p.parse(new BufferedInputStream(in),
                parserConfiguration);
        // Sorting before serialization makes equivalent deliveries whose elements come in a
        // different order give the same digest.
        cheksumNode.sort();

        // create a byte array output stream to store the serialized object
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // An unknown algorithm name throws here, and normalize wraps that in its checksum error.
        MessageDigest m = MessageDigest.getInstance(algorithm);

        // create an object output stream to do the serialization
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(cheksumNode);
        // Closing flushes the object stream, so the byte array holds the whole serialized node
        // before it is digested.
        oos.close();
        byte[] thedigest = m.digest(baos.toByteArray());
        // Upper-case hex, two characters per byte: SHA1 gives 20 bytes, so 40 characters.
        return DatatypeConverter.printHexBinary(thedigest);
    }

    /**
     * method to reorder the delivery
     *
     * @param in  The source Stream
     * @param out The output Stream
     */
    protected void reOrderDelivery(InputStream in, OutputStream out) throws FileNotFoundException, TransformerException {
        // The factory is picked through this JVM-wide property, so the previous value is put back
        // (or cleared if there was none) right after the factory is created, even if newInstance
        // throws.
        String oldTranformerfactoryName = System.setProperty("javax.xml.transform.TransformerFactory", "com.zenriza.xsl.TransformerFactoryImpl");
        TransformerFactory f = null;
        try {
            f = TransformerFactory.newInstance();
        } finally {
            if (oldTranformerfactoryName != null) {
                System.setProperty("javax.xml.transform.TransformerFactory", oldTranformerfactoryName);
            } else {
                System.clearProperty("javax.xml.transform.TransformerFactory");
            }
        }
        InputStream xslIn = new BufferedInputStream(new FileInputStream(deliveryOrderingXSLFile));
        SAXSource xslSrc = new SAXSource(new InputSource(xslIn));
        // A system id lets relative URIs in the stylesheet, such as imports and includes, resolve
        // against the stylesheet's own folder.
        xslSrc.setSystemId(deliveryOrderingXSLFile.toURI().toString());

        // Compiling reads the whole stylesheet, so its file is closed right after, even on failure.
        Transformer tr;
        try {
            tr = f.newTransformer(xslSrc);
        } finally {
            try {
                xslIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without a listener, the transformer keeps the factory's default error handling.
        if (errorListener != null) {
            tr.setErrorListener(errorListener);
        }
        // The checksum comes from the first step of normalize, so it must run before this method
        // or the stylesheet gets a null checksum.
        tr.setParameter("checksum", checksum);
        tr.setParameter("checksumAlgorithm", algorithm);

        SAXSource ss = new SAXSource(new InputSource(in));
        // Relative URIs read while transforming the delivery resolve against the delivery file's
        // location.
        ss.setSystemId(delivery.toURI().toString());

        tr.transform(ss, new StreamResult(out));

    }

    /**
     * Command line entry point
     *
     * @param args pairs of option name and value
     * @throws Exception ?
     */
    public static void main(String[] args) throws Exception {
        String algo = "SHA1";
        String delivPath = null;
        String output = null;
        String xslPath = null;
        String conf = null;

        for (int i = 0; i < args.length; i++) {
            // Each pass takes two entries: the inner i++ reads the option name, the loop's i++
            // steps past its value. For example, with "-delivery a.xml -output b.xml" the names
            // are read at 0 and 2 and the values at 1 and 3.
            String s = args[i++];
            if (!s.startsWith("-")) {
                throw new Exception(String.format(Messages.DeliveryNormalizer_7, s));
            }
            String v = args[i];
            if (s.equals("-" + OPT_ALGORITHM)) {
                algo = v;
            } else if (s.equals("-" + OPT_DELIVERY_PATH)) {
                delivPath = v;
            } else if (s.equals("-" + OPT_OUTPUT)) {
                output = v;
            } else if (s.equals("-" + OPT_XSLPATH)) {
                xslPath = v;
            } else if (s.equals("-" + OPT_PARSER_CONF)) {
                conf = v;
            } else {
                throw new Exception(String.format(Messages.DeliveryNormalizer_6, s));
            }
        }

        // Only delivery, output and xslPath are required; the algorithm defaults to SHA1 and the
        // parser configuration is optional.
        if (delivPath == null) throw new Exception(String.format(Messages.DeliveryNormalizer_8, OPT_DELIVERY_PATH));
        if (output == null) throw new Exception(String.format(Messages.DeliveryNormalizer_8, OPT_OUTPUT));
        if (xslPath == null) throw new Exception(String.format(Messages.DeliveryNormalizer_8, OPT_XSLPATH));

        DeliveryNormalizer normalizer = new DeliveryNormalizer(null);
        normalizer.initialize(xslPath, delivPath, output, algo, conf);
        normalizer.normalize();
        // main is inside the class, so it can read the private checksum directly.
        System.out.println(String.format(Messages.DeliveryNormalizer_11, normalizer.checksum));
    }
}
