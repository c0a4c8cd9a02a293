@echo off
rem Start des Windows-Service (WinSW: opcua-gui-service.exe neben opcua-gui-service.xml)
cd /d "%~dp0"
opcua-gui-service.exe start
