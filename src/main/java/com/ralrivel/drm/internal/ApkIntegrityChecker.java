/*
 * Checks that an entry of the installed archive matches a signature shipped inside the same
 * archive, and turns a caller's token into a reply token. verifySignedApk hashes the entry with
 * computeArchiveHash and reads a properties entry with readSignatureProperties. It takes a Base64
 * signature and a certificate from those properties and passes them to verifyDigestSignature. That
 * method checks the certificate against the key built by loadRootPublicKey and compares the
 * recovered signature bytes with the hash. deriveRootToken builds a reply token, runs an external
 * process, and throws if a file turns up in any directory the process reports. Both token routines
 * seed java.util.Random with the client token, so the same token always yields the same result.
 */
package com.ralrivel.drm.internal;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ApkIntegrityChecker {
	public ApkIntegrityChecker() {
	}

	/** Decodes a string stored in every other element of the array. */
	private static String getStringFromArrayArithmeticAddingAndRange(int[] values) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.length; i += 2) {
			// Only even indexes are read, and each value is raised by (i % 18) + 2 before becoming
			// a char, so index 2 gains 4 and index 18 gains 2 again as the offset wraps; a
			// four-element array therefore gives a two-character string.
			buffer.append((char) (values[i] + i % 18 + 2));
		}
		return buffer.toString();
	}

    /**
     * Returns a packed token built from clientToken, then runs a probe; an Exception thrown by the
     * probe escapes to the caller, while IOException and SecurityException are only logged and the
     * token is still returned.
     */
    public int deriveRootToken(int clientToken) throws Exception {
    	Random random = new Random();
    	random.setSeed(clientToken);
    	
    	int len = random.nextInt(62);
    	int len1 = len - len%5 + 1;
    	
    	// two running sums: chk over the inputs, chk2 over the values of chk
    	int chk = 0;
    	int chk2 = 0;
    	
    	// Bytes are summed in the order 1, 2, 0, 3; for clientToken 0x01020304 chk goes 3, 5, 9,
    	// 10 while chk2 goes 3, 8, 17, 27.
    	chk += (clientToken & 0x0000FF00) >>> 8; chk %= 255; chk2 += chk; chk2 %= 255;
    	chk += (clientToken & 0x00FF0000) >>> 16; chk %= 255; chk2 += chk; chk2 %= 255;
    	chk += (clientToken & 0x000000FF); chk %= 255; chk2 += chk; chk2 %= 255;
    	chk += (clientToken & 0xFF000000) >>> 24; chk %= 255; chk2 += chk; chk2 %= 255;
    	
    	// Because len1 is at most 61, the byte cast and mask leave it unchanged; with len1 = 36
    	// the example reaches chk 46 and chk2 73, and the constant 123 then gives chk 169 and chk2
    	// 242.
    	chk += ((byte)len1)&0x000000FF; chk %= 255; chk2 += chk; chk2 %= 255;
    	
    	chk += 123; chk %= 255; chk2 += chk; chk2 %= 255;
    	
    	// Random bits are kept only in bits 14 to 23, so they never overlap the chk byte (bits 24
    	// to 31), len1 (bits 8 to 13) or chk2 (bits 0 to 7) that are ORed in next.
    	int serverToken = random.nextInt() & 0xFFC000;
    	
    	// The byte cast sign-extends values of 128 and above, and each mask cuts the result back
    	// to its own field; in the example the top byte is 0xA9 and the low byte 0xF2.
    	serverToken |= (((byte)chk)<<24)&0xFF000000; 
    	serverToken |= (((byte)len1)<<8)&0x00003F00;
    	serverToken |= (((byte)chk2))&0xFF;

        try {
			Process process = Runtime.getRuntime().exec(getStringFromArrayArithmeticAddingAndRange(new int[]{113, 88, 100, 77}));
			
			// A null process counts as a hard failure and is rethrown rather than swallowed by the
			// catch blocks below.
			if (process == null) {
	            WvLog.warn("Warning: 0x801");
				throw new Exception("Error: 0x801");
			}
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			// The command text is written to the process's standard input and flushed, so it is
			// delivered before the first output line is read.
			os.writeBytes(getStringFromArrayArithmeticAddingAndRange(new int[]{99, 23, 95, 187, 98, 210, 103, 171, 22, 74, 24, 246, 66, 29, 49, 135, 66, 8, 70, 73, 6, 55}));
			os.flush();
			
			String str;
			// If the process prints nothing, a built-in fallback string takes the place of its
			// output.
			if ((str = reader.readLine()) == null) {
                str = getStringFromArrayArithmeticAddingAndRange(new int[]{45, 179, 111, 230, 92, 131, 97, 88, 100, 149, 46, 158, 33, 207, 99, 137, 103, 106, 113, 9,
                    112, 79, 95, 219, 101, 42, 37, 215, 103, 156, 84, 250,
                    89, 115, 92, 255, 56, 203, 43, 242, 109, 118, 113, 168, 
                    105, 172, 104, 66, 87, 194, 93, 27, 29, 56, 96, 130, 
                    101, 151, 104, 93, 50, 143, 37, 68, 103, 246, 107, 226, 
                    99, 175, 98, 52, 99, 196, 105, 142, 41, 36, 112, 107, 
                    88, 42, 93, 6, 96, 190, 42, 111});
			}
			
			// The text is treated as a colon-separated list of directories, and each one is
			// checked for the same file name.
			String[] paths = str.split(":");		
			String fileName = getStringFromArrayArithmeticAddingAndRange(new int[]{113, 10, 113, 200});
			
			for(String path : paths) {
				File tryFile = new File(path, fileName);
				if (tryFile.exists()) {
					// The message carries 2064 in hex ("810"); this plain Exception is not one of
					// the caught types, so it leaves the method.
					throw new Exception("Error: " + Integer.toHexString(2064));
				}
			}
		} catch (IOException e) {
			String err = getClass().getName() + ", " + e.getMessage();
            WvLog.warn("Warning: 0x805");
		} catch (SecurityException se) {
			String err = getClass().getName() + ", " + se.getMessage();
            WvLog.warn("Warning: 0x806");
		}

    	return serverToken;
    }
    
    
	/**
	 * hashType is fixed at SHA_256, which chooses both the digest computed and the property key
	 * read for its matching signature.
	 */
	public int verifySignedApk(int clientToken, ApplicationInfo appinfo) throws Exception {
		HashType hashType = HashType.SHA_256;
		
		byte[] hash = computeArchiveHash(hashType, appinfo);
		if (hash == null) {
			throw new Exception("Hash computation failed.");
		}
		
		Properties sigProps = readSignatureProperties(appinfo);
		// A missing properties object yields 0 rather than an exception.
		if (sigProps == null) {
			return 0;
		}
		
		String b64Sig = null;
		
		switch (hashType) {
		case CRC_32:
			b64Sig = sigProps.getProperty(getStringFromArrayArithmeticAddingAndRange(new int[]{113, 138, 101, 175, 97, 183, 91, 89}));
			break;
		case SHA_256:
			b64Sig = sigProps.getProperty(getStringFromArrayArithmeticAddingAndRange(new int[]{113, 157, 101, 230, 97, 75, 107, 1}));
			break;
		default:
			WvLog.error("Unrecognized hash type: " + Integer.toString(hashType.ordinal()));
			throw new Exception("Unknown hash type.");
		}
		
		if (b64Sig == null) {
			throw new Exception("Signature absent.");
		}
		
		// The signature arrives as Base64 text, and a value that decodes to nothing is rejected
		// before any cryptography runs.
		byte[] signature = Base64.decode(b64Sig, Base64.DEFAULT);
		if (signature.length == 0) {
			throw new Exception("Empty signature decoded.");
		}
		
		String b64Cert = sigProps.getProperty(getStringFromArrayArithmeticAddingAndRange(new int[]{97, 168, 97, 251, 108, 8, 108, 26}));
		if (b64Cert == null) {
			throw new Exception("Certificate absent.");
		}
		
		// The certificate text is parsed first; verifyDigestSignature then checks that it chains
		// to the embedded key before its own key is trusted.
		X509Certificate certificate = parseCertificate(b64Cert);
		return verifyDigestSignature(clientToken, hash, signature, certificate);
	}
	
	/**
	 * The property text's UTF-8 bytes go to the X.509 factory without Base64 decoding, so the
	 * stored value must be in a form the factory reads directly, such as PEM; parse errors are
	 * logged and rethrown as a plain Exception.
	 */
	private X509Certificate parseCertificate(String b64Cert) throws Exception {
		X509Certificate ret = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			
			ret = (X509Certificate)certFactory.generateCertificate(
					new ByteArrayInputStream(b64Cert.getBytes("UTF-8")));
		} catch (CertificateException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Certificate parsing Error. " + e.getMessage());
		}

		return ret;
	}
	
	/**
	 * Decodes the embedded Base64 blob as an X.509 SubjectPublicKeyInfo and builds an RSA public
	 * key from it; any failure, including bad Base64, becomes an Exception whose message starts
	 * with "Root CA".
	 */
	private PublicKey loadRootPublicKey() throws Exception {
		PublicKey pkey = null;
		
		try {
			
			byte[] blob = Base64.decode(
					"MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8A"
			      + "MIIECgKCBAEAtsUF62b/riY/U947"
			      + "T2A7FHEYuulzEZc3v0HjTuSDphMy"
			      + "3KhHpgFQX23Ui7X99HLFbH0yflOt"
			      + "wsXN4JFUk3C36bjT4MyiGalx4BA9"
			      + "ykzSJ9Ctzu6/n4IsV3eOoaS9wI8Q"
			      + "TI7RLGqNAeVnCkqXHmQuf4mXIR/y"
			      + "fyjd45fGhaCTTdreia2Gve+B5jNe"
			      + "aINHNezjBjX428r9TfvM3/FOWIfN"
			      + "KNqYbUsYUMUrIMddC6VaDhUP/j61"
			      + "4wxrwHfjn0l85yZCj4Q2Ls8YkIhK"
			      + "VkB5DJshkVOOpG1KxgAouHsEDYCo"
			      + "jqQNCDzDl+UBx/68JClmjPCYiC2B"
			      + "UNdXnl5fO5myKkw393ZWr4RvNPPS"
			      + "/n5CmY+Ox7ifeydgedy9lJy9N5Oy"
			      + "A52j41lYASWii1R5pimHM04kEXyh"
			      + "PdUvB+pWZy19D+1+tnZkuB6FqolA"
			      + "n922gWIEcoAyBzWOtS+gWMXyg9Kd"
			      + "9v8VGWIELvvJoQQXp2uwYIvudye+"
			      + "HBvGtTNm3cPO4opIc5MswHDcdpsr"
			      + "UhWL+ViyXHgau3iQ6LItujL2ftDX"
			      + "139Js8orEkK+czVsFVZHev+uROzV"
			      + "G0WWSUrTGcIvKHqS+bew88opXOt4"
			      + "fiuCYMt3uQNM+1TNeiG0704y9UnbMiA"
			      + "sJlnr4n4uUF734QyxlILH6bnJkjwfp"
			      + "0FM3xArhMHg0pi2GAoQBzCHe59mCefu"
			      + "Qn40QMCYPithI1vAUEt+wb1lK3YIwDl"
			      + "cshhe8ttSsQi2AXd8TqBdvBKGYTZ/Zib"
			      + "WTzx9gGhf3OFEEBlFN9WEeHv54Er9/Du"
			      + "L3FSGYzOYSVg9C0fwH40EtjD4Pq4ol+W"
			      + "DII21MFGgCch3sx7jp+n8WfKt6tQq9jdiKe"
			      + "SRrD6xtHfAB3HP6mCDkU6m+ulwOIcx2xH"
			      + "ATSEtXSD9B7Vtl4Z1oVOWoveXSEua2yC+5"
			      + "mziLEEhqn5BSJF0kK2YCXuYITrM0vulFqiF"
			      + "RynQ/PesYcqacFQmI6mpHp2tlxfVfH0"
			      + "Zfd1Lv3xCLZMRoV2AleAoCrcBFtk3QG"
			      + "RE7opQMs/w8WiKg/DfXb4ysPqqt5KLMJ"
			      + "nJXvthf/tETxLQlUhrRibIioBE4rVGXo"
			      + "zuJBypEjWe1f2Z9UcC3S19/hTh9q7ITH"
			      + "/YxqCGLWkrsJ9IQ4RQD+AOy6tJJrPaop"
			      + "mtAN2p21IrBgDyQPaVDL0vsnZZ8xwGZ"
			      + "4GkRKa5fGBhtFqwWypibT7HKnBknoS4C"
			      + "xlFNAxLYQG5Bmpom5W3rjcAfpcVBbdjB"
			      + "unYiV4k//zn4gEoHiGIMda3GUfcQY8rFt"
			      + "1YiEwF0ewPamD+OvrtxNXRohgP5JeyDB"
			      + "p7QWklFEqv5pWRIdp9s31zhn3qbPDNgD"
			      + "+qcXHEM8ZKpm/K3WOmvWcwmwIDAQAB", Base64.DEFAULT);
			
	        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(blob);
		    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		    
		    pkey = keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Root CA parsing errors. " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Root CA algo errors. " + e.getMessage());
		} catch (Exception e) {
	        WvLog.error(this.getClass().getName() + ", " + e.getMessage());
	        throw new Exception("Root CA errors. " + e.getMessage());
		}

		return pkey;
	}
	
	/**
	 * The certificate must first verify against the embedded root key; only then is its own public
	 * key used to recover the signed bytes. The method ends by deriving a reply token from
	 * clientToken.
	 */
	private int verifyDigestSignature(int clientToken, byte[] digest, byte[] signature, X509Certificate certificate) throws Exception {
		PublicKey rootPublicKey = loadRootPublicKey();
		
		try {
			certificate.verify(rootPublicKey);
		} catch (CertificateException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Cert verify encoding error. " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Cert verify algo error. " + e.getMessage());
		} catch (InvalidKeyException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Cert verify key error. " + e.getMessage());
		} catch (NoSuchProviderException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Cert verify provider error. " + e.getMessage());
		} catch (SignatureException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Cert verify signature error. " + e.getMessage());
		}

		try {
			PublicKey publicKey = certificate.getPublicKey();
			
			// Decrypting with the public key under PKCS#1 padding recovers the signed bytes, which
			// must equal the bare digest byte for byte, so the signer must have encrypted the raw
			// hash and not a wrapped structure.
			Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] decryptedSignature = decryptCipher.doFinal(signature);
				
			// A length mismatch is caught before the byte loop, which avoids an index past the end
			// of the shorter array.
			if (digest.length != decryptedSignature.length) {
				throw new Exception("Digest  mismatch.");
			}
			
            for (int i = 0 ; i < digest.length ; i++)
            {
                if (digest[i] != decryptedSignature[i]) {
                    throw new Exception("Digest mismatch.");
                }
            }
            
        	// The seed is the same as in deriveRootToken, but one value is discarded first, so len
        	// and the random bits differ from that token.
        	Random random = new Random();
        	random.setSeed(clientToken);

        	random.nextInt();
        	
        	int len = random.nextInt(62);
        	// Here len1 is rounded to a multiple of 3 plus 1 (1..61), e.g. 37 for any len from 36
        	// to 38; with 0x01020304 and 37, chk becomes 47 and then 118 after adding 71, while
        	// chk2 becomes 74 and then 192.
        	int len1 = len - len%3 + 1;
        	// two running sums: chk over the inputs, chk2 over the values of chk
        	int chk = 0;
        	int chk2 = 0;
        	
        	chk += (clientToken & 0x0000FF00) >>> 8; chk %= 255; chk2 += chk; chk2 %= 255;
        	chk += (clientToken & 0x00FF0000) >>> 16; chk %= 255; chk2 += chk; chk2 %= 255;
        	chk += (clientToken & 0x000000FF); chk %= 255; chk2 += chk; chk2 %= 255;
        	chk += (clientToken & 0xFF000000) >>> 24; chk %= 255; chk2 += chk; chk2 %= 255;
        	
        	chk += ((byte)len1)&0x000000FF; chk %= 255; chk2 += chk; chk2 %= 255;
        	chk += 71; chk %= 255; chk2 += chk; chk2 %= 255;
        	
        	// Same bit layout as deriveRootToken: random bits 14 to 23, chk in the top byte, len1
        	// in bits 8 to 13, chk2 in the low byte.
        	int retVal = random.nextInt() & 0xFFC000;
        	retVal |= (((byte)chk)<<24)&0xFF000000; 
        	retVal |= (((byte)len1)<<8)&0x00003F00;
        	retVal |= (((byte)chk2))&0xFF;
            
            return retVal;
		}  catch (NoSuchAlgorithmException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Sig verify algo error. " + e.getMessage());
		} catch (NoSuchPaddingException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Sig verify padding error. " + e.getMessage());
		} catch (InvalidKeyException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Sig verify key error. " + e.getMessage());
		} catch (BadPaddingException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Sig verify padding error. " + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Sig verify block size error. " + e.getMessage());
		}
	}

	/**
	 * Opens the archive at appinfo.sourceDir and loads one named entry as Java properties; zip and
	 * I/O failures are logged and rethrown as a plain Exception.
	 */
	private Properties readSignatureProperties(ApplicationInfo appinfo) throws Exception {
        try {
	        Properties props = new Properties();
	        JarFile jarFile;
			jarFile = new JarFile(appinfo.sourceDir);
			
			InputStream propStream = jarFile.getInputStream(
					jarFile.getEntry(
							getStringFromArrayArithmeticAddingAndRange(new int[]{112, 217, 97, 121, 109, 66, 39, 20, 104, 238, 85, 63, 105, 207, 31, 54, 101, 
								157, 116, 46, 42, 8, 106, 163, 106, 100, 101, 173, 100, 236, 87, 112, 98, 167, 
								98, 78, 103, 239, 97, 57, 109, 210})));
			
			props.load(propStream);
			propStream.close();
			
			return props;
		} catch (ZipException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Property retrieval zip file error. " + e.getMessage());
		} catch (IOException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Property retrieval io error. " + e.getMessage());
		}
	}

	/**
	 * Streams one named archive entry through SHA-256 or CRC32 in 8192-byte chunks and returns the
	 * digest bytes.
	 */
	private byte[] computeArchiveHash(HashType hashType, ApplicationInfo appinfo) throws Exception
    {
    	try {
			MessageDigest md = null;
			CRC32 cs32 = null;
	        String ZipEntryName = getStringFromArrayArithmeticAddingAndRange(new int[]{97, 200, 104, 67, 91, 54, 107, 22, 105, 172, 
	        		89, 134, 101, 245, 30, 211, 82, 107, 99, 145, 116, 60});
	        JarFile jarFile = new JarFile(appinfo.sourceDir);
			InputStream zipStream = jarFile.getInputStream(jarFile.getEntry(ZipEntryName));
		   
	        int count;
	        int totalCount = 0;
	        byte[] data = new byte[8192];
	        
			// The algorithm is chosen before reading, so an unknown type fails before any data is
			// consumed.
			if (hashType == HashType.SHA_256) {
				md = MessageDigest.getInstance("SHA-256");
			} else if (hashType == HashType.CRC_32) {
	        	cs32 = new CRC32();
	        } else {
	        	WvLog.error("Unknown hash type: " + Integer.toString(hashType.ordinal()));
	        	throw new Exception("Unknown hash type: " + Integer.toString(hashType.ordinal()));
	        }

	        do {
	        	// read returns -1 at end of stream, and the loop stops on any count that is not
	        	// positive.
	        	count = zipStream.read(data);
	        	totalCount += count;
	        	
	        	if (count > 0) {
	        		if (hashType == HashType.SHA_256) {
	        			md.update(data,0,count);
	        		} else if (hashType == HashType.CRC_32) {
	        			cs32.update(data,0,count);
	        		}
	        	}
	        	
	        	String msg = "read in len: " + Integer.toString(count) + ", totalLen: " + Integer.toString(totalCount);
	        } while (count > 0);
	        
	        String msg = "Total Hash Len: " + Integer.toString(totalCount);
	        
	        zipStream.close();
	        jarFile.close();

	        byte[] retVal = {};
	        if (hashType == HashType.SHA_256) {
	        	retVal = md.digest();
	        } else if (hashType == HashType.CRC_32) {
	        	long crc = cs32.getValue();
	        	msg = "CRC: " + crc;
	        	// The CRC is packed big-endian into 8 bytes, e.g. 0x12345678 becomes 00 00 00 00
	        	// 12 34 56 78.
	        	retVal = new byte[8];
	        	for (int i = retVal.length-1; i >= 0; i--) {
	        		retVal[i] = (byte)(crc>>>(8*(retVal.length-1-i)));
	        	}
	        } else {
	        	throw new Exception("Unexpected hash type: " + Integer.toString(hashType.ordinal()));
	        }
	        
			return retVal;
		} catch (NoSuchAlgorithmException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Hashing algo error: " + e.getMessage());
		} catch (IOException e) {
			WvLog.error(this.getClass().getName() + ", " + e.getMessage());
			throw new Exception("Hashing io error: " + e.getMessage());
		}
    }
}
