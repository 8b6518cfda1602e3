@echo off
rem Starts the Robot from its home, the folder of this script. Build it first with: mvn -B package
java --add-opens java.base/jdk.internal.loader=ALL-UNNAMED --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED -cp "%~dp0robot.jar" com.draroren.robot.ApplicationSupport %*
