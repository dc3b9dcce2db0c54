name := "%PNLC%"

version := "0.1"

scalaVersion := "2.12.20"

// smile - dont edit anything below.
