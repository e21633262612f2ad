' Prints the value of the registry key or value given as the first argument
' (e.g. HKCR\MarvinOLE.Document\CLSID\). Used by WinReg through cscript.exe //B.
On Error Resume Next
Set shell = CreateObject("WScript.Shell")
value = shell.RegRead(WScript.Arguments(0))
If Err.Number = 0 Then WScript.StdOut.Write value
