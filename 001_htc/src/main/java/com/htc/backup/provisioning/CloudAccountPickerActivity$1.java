package com.htc.backup.provisioning;

class CloudAccountPickerActivity$1 {
}
