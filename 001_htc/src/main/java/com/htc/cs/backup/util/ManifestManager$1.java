package com.htc.cs.backup.util;

/**
 * Declares no fields or methods.
 */
class ManifestManager$1 {
}
