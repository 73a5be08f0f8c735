/*
 * Mutable holder for one tar entry: its raw header blocks, split path parts, data size and type
 * flags.
 */
package com.htc.cs.backup.parse;

class BackupTarEntriesHeaderFileds {


    String backup_dir_name, pkg_name, path;
    byte[] headerBytes, paxHeaderBytes, extendedHeaderBytes;
    long file_size, total_bytes_read;
    boolean isExtendedHeader,isDir;



};
