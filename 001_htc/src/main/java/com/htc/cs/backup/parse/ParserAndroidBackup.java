/*
 * Filters an Android backup archive by writing a new archive that keeps only the tar entries a
 * FilterProvider lets through. invokeBackupFilter stores the provider and password,
 * validateFilePath resolves the input and output files, and processBackupFile checks the text
 * header, adds decryption and inflation to the input, writes a fresh unencrypted header and then
 * loops over the tar entries. Each entry header is parsed by processTarFileEntriesHeader, with
 * readPaxHeader for pax records, into a BackupTarEntriesHeaderFileds. The entry's data, padded to
 * a 512-byte boundary, is then skipped or copied.
 */
package com.htc.cs.backup.parse;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.filter.providers.FilterProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserAndroidBackup {

	
	static final int BACKUP_FILE_VERSION = 1;
    public static final int BUFFER = 1024;
    /**
     * Compared with the encryption line of the input header; any other value than this or "none"
     * makes decryption fail.
     */
    static final String ENCRYPTION_ALGORITHM_NAME = "AES-256";

    private final static Logger LOGGER = LoggerFactory
            .getLogger(ParserAndroidBackup.class);




   
    /**
     * Read from the input header and written back unchanged into the output header.
     */
    private String Version;
    private boolean IsCompressed;
    private String EncryptionAlgorithm;
    private File backupFile;
    private String backupOutFile; 
    /**
     * Set by validateFilePath to the input file's directory with a trailing separator, and used
     * only to build the default output path.
     */
    private String defaultOutDir = "";
    private static final String  defaultOutFilename = "output";
    private FilterProvider filterProvider;
    private String mPassword;


    /**
     * Reads the five header lines that follow the encryption name: user salt, master key salt,
     * round count, user IV and encrypted master key. It derives a key from the password, decrypts
     * the master key blob, checks its checksum, then sets the cipher up with the master key.
     * Returns null on any failure, and the caller treats that as an unreadable archive.
     */
    private InputStream decodeAesHeaderAndInitialize(String encryptionName, InputStream rawInStream, String mPassword) {
        InputStream result = null;

        try {
            if (encryptionName.equals(ENCRYPTION_ALGORITHM_NAME)) {

                byte[] userSalt = Util.hexToByteArray(Util.readLineHeader(rawInStream));
                byte[] mkSalt = Util.hexToByteArray(Util.readLineHeader(rawInStream));
                int mkRounds = Integer.parseInt(Util.readLineHeader(rawInStream));
                String userIvHex = Util.readLineHeader(rawInStream);
                String encryptedMkHex = Util.readLineHeader(rawInStream);

                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKey userKey = Util.buildCharArrayKey(mPassword.toCharArray(), userSalt, mkRounds);
                byte[] IV = Util.hexToByteArray(userIvHex);
                IvParameterSpec ivSpec = new IvParameterSpec(IV);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(userKey.getEncoded(), "AES"), ivSpec);
                byte[] mkCipher = Util.hexToByteArray(encryptedMkHex);
                // Decrypt the master key blob
                byte[] mk = c.doFinal(mkCipher);

                // first, the master key IV, followed by the key itself, followed by the checksum
                int offset = 0, ivLen = mk[offset++];
                byte[] masterIv = Arrays.copyOfRange(mk, offset, offset + ivLen);
                offset += ivLen;
                int keyLen = mk[offset++];
                byte[] masterKeyBytes = Arrays.copyOfRange(mk, offset, offset + keyLen);
                offset += keyLen;
                int checksumLen = mk[offset++];
                byte[] mkChecksum = Arrays.copyOfRange(mk, offset, offset + checksumLen);

                // build the master key checksum so we can check the password
                byte[] calculatedCk = Util.makeKeyChecksum(masterKeyBytes, mkSalt, mkRounds);
                // A checksum mismatch means the password gave the wrong key; result stays null and
                // the caller stops.
                if (Arrays.equals(calculatedCk, mkChecksum)) {
                    //Correct password
                    SecretKey masterKey = new SecretKeySpec(masterKeyBytes, "AES");
                    IvParameterSpec ivSpec2 = new IvParameterSpec(masterIv);
                    // Calling init again on the same Cipher resets it, so it now decrypts the
                    // archive body with the master key and IV instead of the key blob.
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey.getEncoded(),
                            "AES"), ivSpec2);

                    // Decrypt the whole stream.
                    result = new CipherInputStream(rawInStream, c);

                } else {
                    LOGGER.warn("Incorrect password");
                }

            } else {
                LOGGER.warn("Unsupported encryption method: {} ", encryptionName);
            }
        } catch (InvalidAlgorithmParameterException e) {
            LOGGER.error("Needed parameter spec unavailable! {}", e);
        } catch (BadPaddingException e) {
            LOGGER.error("Incorrect password");
        } catch (IllegalBlockSizeException e) {
            LOGGER.error("Invalid block size in master key");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Needed decryption algorithm unavailable!");
        } catch (NoSuchPaddingException e) {
            LOGGER.error("Needed padding mechanism unavailable!");
        } catch (InvalidKeyException e) {
            LOGGER.error("Illegal password; aborting");
        } catch (NumberFormatException e) {
            LOGGER.error("Can't parse restore data header");
        } catch (IOException e) {
            LOGGER.error("Can't read input header");
        }

        return result;
    }
   
   
   /**
    * For example, Version "1" with compression gives "ANDROID BACKUP\n1\n1\nnone\n". The
    * encryption line is always "none" because the body is written already decrypted. If UTF-8 is
    * unavailable, the platform default charset is used.
    */
   private byte[] generateHeader() {
	   StringBuilder headerbuf = new StringBuilder(1024);
	   headerbuf.append("ANDROID BACKUP\n");
	   headerbuf.append(this.Version);
	   headerbuf.append("\n");
	   headerbuf.append(this.IsCompressed ? 1 : 0);
	   headerbuf.append("\n");
	   headerbuf.append("none\n");
	   byte[] bytes;
	   try
	   {
		   bytes = headerbuf.toString().getBytes("UTF-8");
	   }
	   catch(UnsupportedEncodingException e)
	   {
		   LOGGER.error("Error while writing backup header");
		   bytes = headerbuf.toString().getBytes();
	   }
	   return bytes;
   }
  
   /**
    * Returns true only after the entry loop ends normally. A bad magic line, wrong version,
    * missing or wrong password, parse error or I/O error each return false.
    */
   private boolean processBackupFile() {
     InputStream rawInStream = null;
     OutputStream rawOutStream = null;
     try
     {
        rawInStream = new FileInputStream(backupFile);
        DataInputStream dataInStream = new DataInputStream(rawInStream);
        
        // A file shorter than the magic line makes readFully throw EOFException, which the
        // IOException handler turns into false.
        byte[] magicBuf = new byte[Constants.BACKUP_FILE_HEADER.length()];
        dataInStream.readFully(magicBuf);
        if (!Arrays.equals(Constants.BACKUP_FILE_HEADER.getBytes("UTF-8"), magicBuf)) 
        {
            LOGGER.error("Backup file type is not Android");
            return false;
        }

        //read header Line By Line and set the variables.
        
        
        // Backup format version
        this.Version = Util.readLineHeader(dataInStream);
        int archiveVersion = Integer.parseInt(this.Version);
        if (archiveVersion != 1) {
            LOGGER.error("Backup file type is not Android");
            return false;
        }     
        
        // Any nonzero flag counts as compressed; a line that is not a number throws
        // NumberFormatException, which is caught below.
        this.IsCompressed = (Integer.parseInt(Util.readLineHeader(dataInStream)) == 0 ? false : true);
        this.EncryptionAlgorithm = Util.readLineHeader(dataInStream);
        InputStream cookedIn = rawInStream;
        
        // Step 3.2: Verify AES Encryption if used and decrypt the input file.
        if (!this.EncryptionAlgorithm.equals("none")) {

        	
        	// mPassword is not null here: invokeBackupFilter, the only caller, replaces null with
        	// an empty string.
        	if(mPassword.isEmpty())
            {
        		LOGGER.error("The backup file is encrypted and password is not provided");
        		return false;
            }
            if ((cookedIn = decodeAesHeaderAndInitialize(this.EncryptionAlgorithm,rawInStream,mPassword)) == null) {
                // decrypt setup failed, the archive can not be read
                LOGGER.error("Unable to decrypt the backup file");
                // Closed here as well; the finally block then closes it again quietly.
                rawInStream.close();
                return false;
            }
        }
        
     // Create the new output stream
        rawOutStream = new FileOutputStream(backupOutFile);
        OutputStream cookedOutStream = rawOutStream;
        
      // If the input stream was compressed, make the output compressed as well.
        if (this.IsCompressed) 
        {
            // The output is compressed only when the input was, so the flag in the new header
            // stays true.
            cookedOutStream = new DeflaterOutputStream(rawOutStream, new Deflater(Deflater.BEST_COMPRESSION));
        }
        
        // Generate And Write Back to Header Business
        byte[] headerBytes = generateHeader();
        // The header goes to the raw stream, not the deflater, so it stays plain text ahead of the
        // compressed tar data. The flush pushes it out before any compressed bytes.
        rawOutStream.write(headerBytes);
        rawOutStream.flush();
       
        //Put the cookedMode
        if(this.IsCompressed){
        	// The inflater wraps the decrypting stream, so input is decrypted first and inflated
        	// second.
        	InflaterInputStream inInflaterStream = new InflaterInputStream(cookedIn);
        	cookedIn = inInflaterStream;
        }
         
        // Maps a package name to the domain directories whose entries are dropped without running
        // any filter.
        HashMap<String,HashSet<String> > skippedDirsByPackage = new HashMap<String,HashSet<String>>();
        // Step 4: Read through each file and filter or copy it
    	while (true)
    	{
    		//Read Tar headers from archive filters
    		BackupTarEntriesHeaderFileds entriesHeader = new BackupTarEntriesHeaderFileds();
    		// Returns false when a header read yields zero bytes, and that is the only normal exit
    		// from this loop.
    		boolean bRet =  processTarFileEntriesHeader(cookedIn, entriesHeader);
    		if (bRet == false)
    			break;
    		
    		//File filter happens here
    		boolean mSkipFile = true;
    		// Entries inside a directory that was already filtered out are skipped.
        	if ((skippedDirsByPackage.containsKey(entriesHeader.pkg_name) == true)
        			&& (skippedDirsByPackage.get(entriesHeader.pkg_name) != null) 
        			&& (entriesHeader.backup_dir_name != null) && (!entriesHeader.backup_dir_name.isEmpty())
        			&& (skippedDirsByPackage.get(entriesHeader.pkg_name).contains(entriesHeader.backup_dir_name) == true)) 
        		{    		
        			//Skipping this file in a filtered out directory
        			//Skipping the data for the entry
        			Util.skipBytes(cookedIn, entriesHeader.file_size);
        			// Adding 512 does not change the remainder. With file_size 1000, 1512 % 512 =
        			// 488, so 24 more bytes are skipped to reach 1024. With file_size 1024 the
        			// remainder is 0 and nothing extra is skipped.
        			long partialBlock = ( entriesHeader.file_size + 512 ) % 512;
        			if(partialBlock > 0)
        			{
        				Util.skipBytes(cookedIn, 512 - (int) partialBlock);
        			}
        		} 
        		else
        		{
        			//Before calling the generic file filter call filterDir if for any time it is a directory
            		if(entriesHeader.backup_dir_name != null  && (!entriesHeader.backup_dir_name.isEmpty()))
            		{
            			//Run the filterDir and see the result.
            			//It would be the directory just like filterfile.
            			String newPath = filterProvider.getFilter(entriesHeader.pkg_name, entriesHeader.backup_dir_name, true).execute();
            			//If null is returned entire directory needs to be removed.
            			LOGGER.debug("Ran directory filter and got {} ", newPath);
            			// A null result drops the whole directory: it is recorded for the package,
            			// and the current entry is skipped too.
            			if(newPath == null)
            			{
            				HashSet<String> directoryNames = skippedDirsByPackage.get(entriesHeader.pkg_name);
            				if (directoryNames == null) 
            				{
            					directoryNames = new HashSet<String>();
            					directoryNames.add(entriesHeader.backup_dir_name);
            					skippedDirsByPackage.put(entriesHeader.pkg_name, directoryNames);
            				}
            				else
            				{
            					directoryNames.add(entriesHeader.backup_dir_name);
            				}
        					mSkipFile = true;
            			}
            			else
            			{
            				//otherwise directory remains untouched or has to changed.
            				//Check if new path is same as orignal path.
            				if(newPath.equals(entriesHeader.backup_dir_name))
            				{
            					//Run the file filter too, it may filter at file level.
            					newPath = filterProvider.getFilter(entriesHeader.pkg_name, entriesHeader.path, false).execute();
            					if (newPath == null ) 
            						mSkipFile = true;
            					else if (newPath.equals(entriesHeader.path)) 
            						mSkipFile = false;
                    			else 
                    				mSkipFile = false;
            				}
            				//old directory is moved to new directory
            				else
            				{
            					// The entry is still copied with its original header, so its
            					// stored path is unchanged.
            					LOGGER.info("Filter for directory requested a change in location.");
            					mSkipFile = false;
            				}
            			}
            		}
            		else
            		{
            			//No domain directory; run the file filter on it.
            			String newPath = filterProvider.getFilter(entriesHeader.pkg_name, entriesHeader.path, false).execute();
            			LOGGER.debug("Ran file filter and got {}", newPath);
            			if (newPath == null ) 
            				mSkipFile = true;
            			else if (newPath.equals(entriesHeader.path)) 
            				mSkipFile = false;
                		else 
            				mSkipFile = false;
            		}
            		// The same padding rule as above applies, so the stream stays on a 512-byte
            		// boundary for the next header.
            		if(mSkipFile)
            		{
            			//The Data is skipped
            			Util.skipBytes(cookedIn, entriesHeader.file_size);
            			//Skip to the next 512-byte block boundary
            			long partialBlock = ( entriesHeader.file_size + 512 ) % 512;
		            	if(partialBlock > 0)
		            	{
		            		//Skip the partial block
		            		Util.skipBytes(cookedIn, 512 - (int) partialBlock);
		            	}
            		}
            		else
            		{
            			//The entry is written
                		cookedOutStream.write(entriesHeader.headerBytes);
		            	// For a pax entry the output gets three parts in archive order: the pax
		            	// header block, its padded data and then the real entry header.
		            	if(entriesHeader.isExtendedHeader)
		            	{
		            		cookedOutStream.write(entriesHeader.extendedHeaderBytes);
		            		cookedOutStream.write(entriesHeader.paxHeaderBytes);
		            	}
		            	//Data immediately after the header is copied
		            	boolean success = Util.copyBytes(cookedIn, cookedOutStream, entriesHeader.file_size);
		            	if(success)
		            	{
		            		//Copy the File Padding before finishing
		            		long partialBlock = ( entriesHeader.file_size + 512 ) % 512;
			            	if(partialBlock > 0)
			            	{
			            		//Copy the partial block
			            		Util.copyBytes(cookedIn, cookedOutStream, 512 - (int) partialBlock);
			            	}
		            	}
            		}
        		}
    	}

        // Closing the deflater finishes the compressed stream. These closes run only when the loop
        // ends normally.
        cookedIn.close();
        cookedOutStream.close();        
     }
     catch (FileNotFoundException e)
     {
    	 LOGGER.error("Error while opening input stream to backup file.");
         return false;
     }
     catch(IOException e)
     {
    	 // Some IOExceptions carry no message, so a fixed text is logged instead.
    	 LOGGER.error(e.getMessage() == null ? "IOException" : e.getMessage());
    	 return false;
     }
     catch(NumberFormatException e)
     {
    	 LOGGER.error("Can't parse backup file header");
    	 return false;
     }
     finally
     {
    	 // The raw streams are closed quietly on every path, including the early returns inside
    	 // the try block.
    	 Utility.closeQuietly(rawInStream);
    	 Utility.closeQuietly(rawOutStream);
     }
	 return true;
     
   }    
   
  /**
   * Fills headers from the next entry. Returns false at the end of the archive and throws
   * IOException on a short block or a path that cannot be split.
   */
  private boolean processTarFileEntriesHeader(InputStream inputStream,BackupTarEntriesHeaderFileds headers) throws IOException {

	  boolean result;
      headers.headerBytes = new byte[512];
      int bytesReadNow = Util.readBlock(inputStream, headers.headerBytes, 0, 512);
      //While incrementing make sure that header block processed throws an exception.
      if(bytesReadNow == 0)
      {
    	  //Probably two blocks of null
    	  result = false; // stop loop
      }
      else if(bytesReadNow < 512)
      {
    	   throw new IOException("Unable to read full tar file header");
      }
      else
      {
    	  	headers.total_bytes_read += 512;
        	// The size field starts at byte 124, is 12 bytes long and is read in base 8.
        	headers.file_size = Util.readFixedLengthByteBlocks(headers.headerBytes, 124, 12, 8);
        	// The prefix field and the name field are joined with '/'. For example, prefix
        	// "apps/p" and name "f/a.txt" give "apps/p/f/a.txt"; an empty prefix leaves just the
        	// name.
        	String pathPrefix = Util.readByteBlockAsString(headers.headerBytes, 345, 155);
            String mPath = Util.readByteBlockAsString(headers.headerBytes, 0, 100);
            if (mPath.length() > 0) 
            {
            	if (pathPrefix.length() > 0) 
            	{
                        pathPrefix += '/';
                }

                pathPrefix += mPath;
            }
            
           headers.path = pathPrefix;
           LOGGER.debug("{} size {} ", headers.path, headers.file_size);

           byte entryType =  headers.headerBytes[156];
           // In a pax entry, the block just read is the pax header. readPaxHeader consumes its
           // data, and then the real header block follows.
           if(entryType == (byte)120 /* Pax extended header */)
           {
        	   //Read The Pax Header
        	   headers.isExtendedHeader = true;
	           if(readPaxHeader(inputStream, headers))
	           {
	        	   //The Next block header after pax header
	        	   headers.paxHeaderBytes = new byte[512];
	        	   int paxbytesReadNow = Util.readBlock(inputStream, headers.paxHeaderBytes, 0, 512);
	        	   //While incrementing make sure that header block processed throws an exception.
	               if(paxbytesReadNow == 0)
	               {
	            	   return false;
	               }
	               else if(paxbytesReadNow < 512)
	               {
	            	   throw new IOException("Bad pax header");
	               }
	               headers.total_bytes_read += 512;
	               // file_size is still -1 when the pax data had no size record, so the real
	               // header's size field is used instead.
	               if(headers.file_size < 0)
	               {
	            	   headers.file_size = Util.readFixedLengthByteBlocks(headers.paxHeaderBytes, 124, 12, 8);
	               }
	           }
	      }
          else if (entryType == (byte)48 /* Regular file */)
          {
        	  headers.isDir = false;
          }
          else if(entryType == (byte)53 /* Directory */)
          {
        	  headers.isDir = true;
          }
          
          // Entry Header Read done
          // now set some variables.
          if(Constants.SHARED_PREFIX.regionMatches(0, headers.path, 0, Constants.SHARED_PREFIX.length()))
          {
        	  headers.path = headers.path.substring(Constants.SHARED_PREFIX.length());
        	  //Shared storage files pseudo package
        	  headers.pkg_name = "com.android.sharedstoragebackup";
        	  headers.backup_dir_name = Constants.SHARED_DIR;
        	  LOGGER.info("File in shared storage:  {}",headers.path);
          }
          else if(Constants.APPS_PREFIX.regionMatches(0, headers.path, 0, Constants.APPS_PREFIX.length()))
          {
        	 // For example, "apps/p/db/x.db" gives package "p" and path "db/x.db". The branch
        	 // below then splits it into domain "db" and path "x.db".
        	 int slash = (headers.path = headers.path.substring(Constants.APPS_PREFIX.length()))
                     .indexOf('/');
             if (slash < 0) {
                     throw new IOException("Illegal path " + headers.path);
             }
             String packageName = headers.path.substring(0, slash);
             headers.pkg_name = packageName;
             headers.path = headers.path.substring(slash + 1);
             // Extract the common prefix under which we'll be working
             if (headers.path.equals(Constants.BACKUP_MANIFEST_FILENAME)) 
             {
                     //The manifest has no domain directory
             } 
             else 
             {
                     slash = headers.path.indexOf('/');
                     if (slash < 0) {
                             throw new IOException("Illegal semantic path in non-manifest " + headers.path);
                     }
                     
                     headers.backup_dir_name = headers.path.substring(0, slash);
                     if (headers.backup_dir_name.equals(Constants.APK_DIR) ||
                             headers.backup_dir_name.equals(Constants.DATA_DIR) ||
                             headers.backup_dir_name.equals(Constants.DATABASE_DIR) ||
                             headers.backup_dir_name.equals(Constants.ROOT_DIR)
                             || headers.backup_dir_name.equals(Constants.SHAREDPREFS_DIR) ||
                             headers.backup_dir_name.equals(Constants.OBB_DIR) ||
                             headers.backup_dir_name.equals(Constants.CACHE_DIR) 
                             ) {
                             //Known domain
                     } else {
                             // An unknown domain throws, and the exception ends the whole run with
                             // a false result.
                             throw new IOException("Unrecognized domain " + headers.backup_dir_name);
                     }
                     headers.path = headers.path.substring(slash + 1);
                     
             }
             //End of Apps Content
          }
          result = true;
              
      } //End of Reading Headers successfully
      return result;
      
   }

    /**
     * Reads the pax data blocks into extendedHeaderBytes and parses records of the form length,
     * space, keyword=value. It sets path and file_size from the records, and leaves file_size at
     * -1 when there is no size record.
     */
    private boolean readPaxHeader(InputStream inputStream, BackupTarEntriesHeaderFileds headers) throws IOException { 
    	
   	 // Pax data is capped at 32768 bytes, which limits the buffer allocated below.
   	 if(headers.file_size > 32768L){
   		 	LOGGER.error("Pax header can not be such long");
   		 	throw new IOException("Can not read pax header"); 
   	 } 	    	        	 
   	 // Rounds up to whole 512-byte blocks: 100 bytes read 512 and 600 bytes read 1024.
   	 int acturalPaxHeaderSize = ((int)(headers.file_size + 511 ) >> 9) * 512;
   	 headers.extendedHeaderBytes = new byte[acturalPaxHeaderSize];
   	 int bytesReadNow = Util.readBlock(inputStream, headers.extendedHeaderBytes, 0, acturalPaxHeaderSize);
   	 if(bytesReadNow < acturalPaxHeaderSize)
   	 {
   		 throw new IOException("Can not read full pax header");
   	 }
   	 headers.total_bytes_read += headers.extendedHeaderBytes.length;
   	 String keyword, value;
   	 int blockStartIndex = 0, blockSeparatorIndex = 0, blockSize = 0, endIndex = 0;
   	 long bytesToParse = headers.file_size;
   	 // -1 marks that no size record was seen, which processTarFileEntriesHeader checks afterwards.
   	 headers.file_size = -1;
   	 while (true) 
     {
   		 //Search the Next Record
   		 endIndex = blockStartIndex + 1;
           // Scans for the space that ends the decimal length at the start of the record.
           for (; endIndex < bytesToParse && (headers.extendedHeaderBytes[endIndex] != ' '); endIndex++)
           {
           }
           
           if(endIndex >= bytesToParse)
           {
        	   throw new IOException("Can not read pax header data");
           }
           // For the record "11 size=42\n" starting at 0, the space is at 2, so the length is read
           // from bytes 0–1 as 11.
           blockSize = (int) Util.readFixedLengthByteBlocks(headers.extendedHeaderBytes,blockStartIndex,endIndex-blockStartIndex,10);
           int equalSign = endIndex + 1; // Skip space
           // For that record the separator index is 0 + 11 - 1 = 10, the position of its newline.
           blockSeparatorIndex = blockStartIndex + blockSize -1; // Index of '\n' before next block
           for (endIndex = equalSign+1; (headers.extendedHeaderBytes[endIndex] != '=') && endIndex <= blockSeparatorIndex; endIndex++);
           if(endIndex > blockSeparatorIndex)
           {
        	   throw new IOException("Can not read pax header data");   
           }
           // The keyword runs from just after the space up to the '='; in the example that is
           // bytes 3–6, "size".
           keyword = new String(headers.extendedHeaderBytes, equalSign, endIndex - equalSign, "UTF-8");
           value = new String(headers.extendedHeaderBytes,endIndex+1, blockSeparatorIndex - endIndex, "UTF-8");
           
           //Fill up the headers.
           if("path".equals(keyword))
           {
        	   headers.path = value;
           }
           else if("size".equals(keyword))
           {
        	   headers.file_size = Long.parseLong(value);
           }
           else
           {
        	   LOGGER.error("Can not recognize pax header key  {}",keyword);
           }
           // The next record starts right after this one; in the example at 11. Parsing stops once
           // that reaches the declared data size.
           blockStartIndex += blockSize;
           if (blockStartIndex < bytesToParse) 
           {
        	   //Keep parsing
           }
           else
           {
        	   break;
           }     
      }
      return true;
   }
    

    /**
     * Sets backupFile and backupOutFile and returns true only when the input exists and is
     * readable.
     */
    private boolean validateFilePath(String filePath,String outputFilePath) {
        boolean result = false;
        
    	if(filePath == null || (filePath.isEmpty()))
        {
            LOGGER.error("Invalid backup file name.");
            return result;
        }
        //Check if File exists and is readable
        backupFile = new File(filePath);
        if (backupFile.exists() && backupFile.canRead()) 
        {
        		result = true;
        }
        else
        {
        		LOGGER.error("Can not read the specified backup file");
                return result;
        }
        
        if(result)
    	{
            result = false;
            defaultOutDir = backupFile.getAbsoluteFile().getParent() + File.separator;
            
            //Check if the supplied output file is ok.
            if(outputFilePath == null || (outputFilePath.isEmpty())) 
            {
            	LOGGER.info("Output file name not specified. Using input file location.");
            	// For example, the input /d/b.ab with no output path writes to /d/output.
            	this.backupOutFile = defaultOutDir + defaultOutFilename;
            }
            else
            {
            	this.backupOutFile = outputFilePath;
            }
            result = true;

        }
        return result;
    }

    /**
     * Returns true only when the provider is non-null, the input path is valid and
     * processBackupFile succeeds.
     */
    public boolean invokeBackupFilter(String mFile, String mOutFile, String mPassword, FilterProvider provider) {
         
         boolean result = false;
    	 if(provider != null)
         {
    		 	this.filterProvider = provider;
         }
    	 else
         {
    		 	LOGGER.error("Filter provider passed is null");
                return result;
         }
    	 
        boolean validPath;
        if(mFile != null && (!mFile.isEmpty()))
        {
        	validPath = validateFilePath(mFile,mOutFile);
        }
        else
        {
        	LOGGER.error("Invalid input file name.");
        	validPath = false;
        }
    	// A null or empty password is stored as an empty string, so an encrypted input fails with
    	// a logged error instead of a NullPointerException.
    	if(mPassword != null && (!mPassword.isEmpty()))
        {
    		this.mPassword = mPassword;
        }
    	else
    	{
    		this.mPassword = "";
    	}
        if(validPath)
	    {
            result = this.processBackupFile();
	    }
        return result;
    }
    
    
    

}
