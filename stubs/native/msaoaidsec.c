/*
 * Stand-in for the MSA device ID SDK's native library (libmsaoaidsec.so), which ships only
 * inside the vendor's SDK. JalbebexOaid loads it before any MdidSdkHelper call; this empty
 * library lets that load succeed on the JVM. The Java stand-in in stubs/com/bun/miitmdid
 * answers as a device that does not support the service.
 */
