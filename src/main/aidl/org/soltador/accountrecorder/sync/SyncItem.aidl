package org.soltador.accountrecorder.sync;

parcelable SyncItem;
