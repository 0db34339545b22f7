#!/usr/bin/env bash
# Stand-in : installe la configuration du lecteur SESAM-Vitale simulé dans /usr/local/galss, là où
# DemonMain lit galss.ini et SesamVitale.getSesamIniPath() désigne sesam.ini (Linux) ; sesam.ini y
# pointe sur les cartes de stubs/run/cartes et la table CCAM de ce dépôt. L'état du lecteur
# (lecteur.etat, ccam.sauve) s'écrit aussi dans /usr/local/galss.
set -eu
stub=$(cd "$(dirname "$0")" && pwd)
run=$(cd "$stub/../run" && pwd)
mkdir -p /usr/local/galss
cp "$stub/galss.ini" /usr/local/galss/galss.ini
sed -e "s#@RUN@#$run#g" -e "s#@STUB@#$stub#g" "$stub/sesam.ini" > /usr/local/galss/sesam.ini
