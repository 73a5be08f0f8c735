package com.htc.cs.util.service;

import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * The pending result of a request to a service: the service's result bundle, or the exception its
 * error was converted to.
 */
public interface ServiceFuture extends Future<Bundle> {
}
