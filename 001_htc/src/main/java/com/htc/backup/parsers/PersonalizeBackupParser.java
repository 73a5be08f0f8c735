package com.htc.backup.parsers;

import android.app.backup.BackupDataInput;
import android.os.ParcelFileDescriptor;

import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.Storage.RetrieveFileStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parse available packages from personalize fallthrough
 * backup key personalizeFile
 */
public class PersonalizeBackupParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalizeBackupParser.class);
    public static final String personalizeFile = "ba$com.htc.home.personalize.bak";
    public final String fileName = "personalizePkg.bak";
    Set<String> homeScreenPkgSet = new HashSet<>();

    File fileDir;

    /**
     *
     * @param fileDir Directory used for retrieving file/storing files
     */
    public PersonalizeBackupParser(File fileDir){
        this.fileDir = fileDir;
    }

    /**
     * Retrieve the list of available homescreen packages from personalize fallthrough backup
     * key sceneXML.
     * @return Set of package names of data expected to be present in personalize fallthrough
     * backup key sceneXML
     */
    public Set<String> getHomescreenPackages(Storage storage){

        File backupFile = new File(fileDir, fileName);


        LOGGER.debug("Attempting to retrieve personalize backup");
        // retrieve the personalize backup file
        if(retrievePersonalizeBackup(backupFile.getName(), storage) == Storage.RetrieveFileStatus.Success){
            ParcelFileDescriptor pfd = null;
            try {
                pfd = ParcelFileDescriptor.open(backupFile, ParcelFileDescriptor.MODE_READ_ONLY);

                BackupDataInput backupInput = new BackupDataInput(pfd.getFileDescriptor());

                while (backupInput.readNextHeader()) {
                    int dataSize = backupInput.getDataSize();
                    byte[] data = new byte[dataSize];
                    LOGGER.debug("Found key {} of size  {}", backupInput.getKey(), dataSize);

                    backupInput.readEntityData(data, 0, dataSize);
                    // Check if the key is the sceneXML, if it is parse the existing packages
                    // and return a set of retrieved packages.
                    if (backupInput.getKey().matches("sceneXML:currentSceneBackup.xml")) {
                        parseSceneBackup(new ByteArrayInputStream(data, 16, dataSize-16));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error while attempting to retrieve homescreen packages from personalize backup file {}", e.getMessage());
               } finally {
                if (pfd != null) {
                    try{
                        pfd.close();
                    } catch(IOException ioe){
                        LOGGER.warn("Error while trying to close backup file! {} ", ioe.getMessage());
                    }
                }
                backupFile.delete();
            }
        } else {
            LOGGER.error("Unable to retrieve personalize backup file, cannot find apps on home screen");
        }

        return homeScreenPkgSet;
    }

    /**
     * Parse relevant information for packages to be installed
     */
    void parseSceneBackup(ByteArrayInputStream personalizeInputStream) throws IOException,
            ParserConfigurationException, SAXException {

        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource is = new InputSource() ;
        is.setByteStream(personalizeInputStream) ;
        is.setEncoding("UTF8");

        Document doc = docBuilder.parse(is);

        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName("item");

        // Iterate through the restored backup to recover a list of packages
        // that were on the homeScreen before backup
        for (int temp = 0; temp < nList.getLength(); temp++) {

            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                if(eElement.hasAttribute("packageName")){
                    LOGGER.debug("Found homescreen package  {}", eElement.getAttribute("packageName"));
                    homeScreenPkgSet.add(eElement.getAttribute("packageName"));
                }
            }
        }
    }

    /**
     * Retrieve the personalize backup from storage
     * @param backupTargetId Name of the file the backup is retrieved into
     */
     RetrieveFileStatus retrievePersonalizeBackup(String backupTargetId, Storage storage) {


        String key = personalizeFile;
        RetrieveFileStatus result;
        try {
            result = storage.retrieve(backupTargetId, key, null);
        } catch (Exception e) {
            LOGGER.error("Caught an exception trying to retrieve the backup! {}", e);
            result = Storage.RetrieveFileStatus.Failed;
        }

        return result;
    }
}
