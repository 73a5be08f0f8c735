package com.htc.backup;
