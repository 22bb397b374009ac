/* native-lib: the library DVBApp loads at start. The app declares no native method. */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
