@echo off
rem Installation des Windows-Service (WinSW: opcua-gui-service.exe neben opcua-gui-service.xml)
cd /d "%~dp0"
opcua-gui-service.exe install
