package com.oblarix.nussadanrara;

/*
 * Callback for deleting a merged AudioCache file.
 */
final class FileDeleteCallback implements FileDeleteTask.Callback {

    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean deleted) {

        /*
         * The result is ignored.
         */
    }
}
